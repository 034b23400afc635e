/*
 * Lets the user place notes for seven colored voices on a scrolling two-staff sheet and shape each
 * voice's 64-point waveform and envelope. It turns the song into 8-bit audio bytes played through
 * sun.audio, and loads or saves songs as lines of printable characters. init reads the song list
 * and builds the controls, and through prepareGraphics and fixAudioBytes it builds the note images
 * and the byte lookup table. handleEvent and checkKey then edit noteData, call computePauses to
 * refresh the changed bar's rests, and redraw bars into the offscreen sheet that paint and update
 * copy to the screen. Most methods share the index fields idx to odx as scratch counters, so a
 * call can change a counter its caller still reads.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import sun.audio.AudioData;
import sun.audio.AudioDataStream;
import sun.audio.AudioPlayer;

public final class rainbow extends Applet
{
   /**
    * Rows 0 to 6 hold each voice's note length at each step, where 0 means no note starts there.
    * Rows 7 to 13 hold the matching pitch index into frequencies and noteH, and row 14 holds the
    * rest codes written by computePauses. Step s of bar b is column b*barLength+s.
    */
   byte[][] noteData = new byte[15][720];     // holds all the note data
   byte[] audioTable = new byte[16384];        // holds mu-law table
   /**
    * buildAudioStream replaces this with a buffer sized to the song, and Play wraps whichever
    * buffer is current.
    */
   byte[] rawAudio = new byte[10];             // reserve a little memory
   byte[] fileBuffer = new byte[2048];
   /**
    * Holds the last character read by getFileByte; starting each call at 0 forces at least one
    * read.
    */
   byte btemp;
   /**
    * Holds one output line of 64 encoded characters filled by putFileByte; saveNotes sets the
    * extra slot to '\0'.
    */
   char[] outChars = new char[65];
   /**
    * Each Make copies the voice's waveform here divided by 30, so values lie near -1..1.
    */
   double[][] waveData = new double[7][64];    // holds the 7 waveforms
   double[] frequencies = new double[72];      // holds all note frequencies
   /**
    * maxVol is each voice's envelope peak. lCount counts the steps a voice still sounds: it is set
    * to the note length at an onset and decremented once per step.
    */
   int[] maxVol = new int[7];                  // used to compute scale
   int[] lCount = new int[7];                  // used to compute scale
   int[][] waveforms = new int[7][64];         // holds the 7 waveforms
   int[][] envelopes = new int[7][64];         // holds the 7 envelopes
   int[][] waveCopy = new int[7][64];          // used for reset button
   int[][] envCopy = new int[7][64];           // used for reset button
   /**
    * There is one row per staff: row 0 for pitch indexes below 36, row 1 otherwise. A 1 marks a
    * step of the bar covered by a note or by a rest already placed.
    */
   int[][] occupied = new int[2][8];           // used in computing pauses
   /**
    * freeRight[s] is the number of consecutive free steps from s to the next covered step or the
    * bar end.
    */
   int[] freeRight = new int[9];               // used in computing pauses
   /**
    * scrollPos counts 8-pixel units of the sheet scrollbar, and lastBar is the number of bars in
    * use. lastNote stays -1 until a key places a note after init or Clear, which gates the meter
    * buttons. currCol is the voice being edited.
    */
   int scrollPos, oldScrollPos, barLength=8, lastBar=1, lastNote=-1, currCol;
   /**
    * mx and my hold the last mouse position. The selected fields describe the note being dragged,
    * and selectedLen 0 means no drag is in progress.
    */
   int mx, my, stripX, dx, selectedVal, selectedCol, selectedLen;
   int selectedPos, barStart, bufLength, bufPos, ctrlIdx, oldLength;
   /**
    * These are shared scratch counters; callers and callees reuse them, so read a value right
    * after setting it.
    */
   int idx, jdx, kdx, ldx, mdx, ndx, odx;
   boolean dragging=false, drawStrip=false;
   /**
    * Holds seven RGB triples, one per voice, then an eighth triple that init overwrites with gray;
    * prepareGraphics blends each triple into the next for the splash gradients.
    */
   final int[] colVals = { 255,0,0, 255,128,0, 255,255,0, 0,255,0, 120,140,255,
                           0,0,255, 128,0,128, 0,0,0 };
   /**
    * This is the alpha byte for the packed ARGB pixels built in prepareGraphics.
    */
   final int opaque = 255<<24;
   /**
    * noteH, lines and noteHash are indexed by pitch index 0..71: the y of the pitch in the sheet,
    * the y of its ledger line (0 for none), and a 1 for pitches that Ctrl selects in place of the
    * pitch below. lengthOffset and lengthVal are indexed by note length and pauseOffset by rest
    * code; they give x shifts and glyph offsets.
    */
   final int[] noteH = { 141,138,138,134,134,131,127,127,124,124,120,120,117,
     113,113,110,110,106,103,103,99,99,96,96,92,89,89,85,85,82,78,78,-100,
     -100,-100,-100,74,74,71,71,67,64,64,60,60,57,53,53,50,50,46,
     46,43,39,39,36,36,32,29,29,25,25,22,22,18,15,15,11,11,8,4,4 },
   lines = {137,137,137,130,130,130,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,88,
     88,88,88,81,81,81,74,74,0,0,70,70,70,70,63,63,63,0,0,0,0,0,0,0,0,0,0,
     0,0,0,0,0,0,0,0,0,21,21,21,14,14,14,14,7,7,7},
   noteHash = { 0,0,1,0,1,0,0,1,0,1,0,1,0,0,1,0,1,0,0,1,0,1,0,1,0,0,1,0,1,0,0,
     1,0,1,0,1,0,1,0,1,0,0,1,0,1,0,0,1,0,1,0,1,0,0,1,0,1,0,0,1,0,1,0,1,0,0,1,
     0,1,0,0,1 },
   lengthOffset = {0,0,8,16,24,0,40,0,56}, pauseOffset = {0,0,8,24,56},
     lengthVal = {0,0,2,4,6,0,8,0,10}, noteDH = new int[72],
     flipOffset = new int[72];
   /**
    * One letter per voice, used for button labels and key selection.
    */
   final String colNames = "ROYGBIV";
   Scrollbar bar, speedBar;
   Label[] lab = new Label[3];
   ActiveCanvas waveC, envC;
   Choice inFiles = new Choice(), trueInFiles = new Choice();
   Panel sevenNotes, sevenAndText, mainButtons, buttonPlusBar, allOfIt,
     specialHolder, canvasHolder, midCHolder, speedHolder, choiceHolder;
   Button[] noteB = new Button[7];
   Button[] cb = new Button[9];
   Button extraB;
   Color[] noteCol = new Color[7];
   Font smallText;
   Image splash1, splash2, offImage, clefs;
   Image[] paces = new Image[2];
   Image[] pauses = new Image[4];
   Image clefIm, offImage2;
   Image[][] notePics = new Image[7][24];
   Image strip, strip2;
   Graphics offG, offG2, clefG, sG, sG2;
   InputStream fileInput;
   /**
    * Starts as a stream over the small initial buffer, so the stop call in Make, Play or Stop
    * always has a stream.
    */
   InputStream soundStream =
     new AudioDataStream(new AudioData(rawAudio));

   /**
    * Runs once when the applet starts and ends with the sheet drawn for the first listed song or
    * an empty bar.
    */
   public void init()
   {
      // Pitch indexes 15..35 and 52..71 use the second half of a voice's 24 glyphs (offset 12),
      // drawn 3 pixels above noteH. The other pitches use the first half, drawn 21 pixels above.
      for(idx=0; idx<72; idx++)
      {
         if(idx>=15 && (idx<=35 || idx>=52))
         { noteDH[idx] = -3; flipOffset[idx] = 12; }
         else
         { noteDH[idx] = -21; flipOffset[idx] = 0; }
      }
      // start reading parameters
      String firstFile = getParameter("file1");
      // Reads file1, file2 and so on until the first missing parameter. The shown list gets titleN
      // when present and the file name otherwise, while trueInFiles keeps the file name at the
      // same index for loading.
      for(idx=1; firstFile != null; idx++)
      {
         String title = getParameter("title"+idx);
         if(title!=null) inFiles.addItem(title); else inFiles.addItem(firstFile);
         trueInFiles.addItem(firstFile);
         firstFile = getParameter("file"+(idx+1));
      }
      smallText = new Font("Helvetica", Font.PLAIN, 10);
      lab[0] = new Label("Speed");
      lab[1] = new Label("Waveform");
      lab[2] = new Label("Envelope");
      for(idx=0; idx<3; idx++)
      {
         lab[idx].setFont(smallText);
         lab[idx].setForeground(Color.white);
         lab[idx].setAlignment(Label.RIGHT);
      }
      lab[1].setAlignment(Label.LEFT);
      // Get the note colors
      for(idx=0; idx<7; idx++)
         noteCol[idx] = new Color(colVals[3*idx], colVals[3*idx+1],
           colVals[3*idx+2]);
      // The seven Colors are already built, so replacing the eighth triple with gray only changes
      // the gradients prepareGraphics draws next.
      colVals[21] = Color.gray.getRed();
      colVals[22] = Color.gray.getGreen();
      colVals[23] = Color.gray.getBlue();
      // Graphics must exist before drawPace and updateSheet at the end of init, which draw into
      // the images built here.
      prepareGraphics(); System.gc(); fixAudioBytes();
      // Every default waveform stays within -30..30, the range given to the wave canvas; voice 6
      // is random, so it differs each time the applet starts.
      for(idx=0; idx<64; idx++)    // define default waveforms and envelopes
      {
         if(idx<32) waveforms[0][idx] = 29;
         else waveforms[0][idx] = -30;
         waveforms[1][idx] = (int)Math.abs(59.9*(32-idx)/32.)-30;
         waveforms[2][idx] = (int)(29.9-0.95*idx);
         waveforms[3][idx] = (int)(30*Math.sin(.0981*idx));
         waveforms[4][idx] = (int)(20*Math.sin(.0981*idx)+15*Math.sin(.196*idx));
         if(idx<21) waveforms[5][idx] = 29;
         else if(idx>43) waveforms[5][idx] = -30;
         else waveforms[5][idx] = 0;
         waveforms[6][idx] = (int)(50.9*Math.random()-30);
      }
      // Each envelope starts as a straight fall of 64 per point, from 4032 at point 0 to 0 at
      // point 63.
      for(idx=0; idx<7; idx++)
         for(jdx=0; jdx<64; jdx++) envelopes[idx][jdx] = 4032-64*jdx;
      // waveCopy and envCopy keep these defaults for the Reset button.
      for(idx=0; idx<7; idx++)
         for(jdx=0; jdx<64; jdx++)
         { envCopy[idx][jdx] = envelopes[idx][jdx]; waveCopy[idx][jdx] = waveforms[idx][jdx]; }
      // Each half is a run of 36 pitches a factor of 2^(1/12) apart, so index 12 of a half is
      // double its index 0. Indexes 0..35 and 36..71 start from separate bases.
      for(idx=0; idx<36; idx++)
      {
         frequencies[idx] = 123.4708*Math.pow(2, (double)idx/12);
         frequencies[idx+36] = 195.9977*Math.pow(2, (double)idx/12);
      }
      setBackground(Color.gray); setForeground(Color.black);
      // now make it happen:
      sevenNotes = new Panel();
      sevenNotes.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 2));
      sevenAndText = new Panel();
      sevenAndText.setLayout(new BorderLayout(0, 1));
      mainButtons = new Panel();
      mainButtons.setLayout(new GridLayout(1, 9, 1, 1));
      allOfIt = new Panel();
      allOfIt.setLayout(new BorderLayout(3, 1));
      midCHolder = new Panel();
      midCHolder.setLayout(new BorderLayout());
      midCHolder.add("North", lab[1]); midCHolder.add("South", lab[2]);
      canvasHolder = new Panel();
      canvasHolder.setLayout(new GridLayout(1, 3, 1, 1));
      // The canvases show voice 0 first, with value ranges -30..30 and 0..4096.
      waveC = new ActiveCanvas(noteCol[0], waveforms[0], -30, 30);
      envC = new ActiveCanvas(noteCol[0], envelopes[0], 0, 4096);
      canvasHolder.add(waveC); canvasHolder.add(midCHolder); canvasHolder.add(envC);
      for(idx=0; idx<7; idx++)
      {
         noteB[idx] = new Button(colNames.substring(idx, idx+1));
         noteB[idx].setBackground(noteCol[idx]);
         sevenNotes.add(noteB[idx]);
      }
      speedHolder = new Panel();
      speedHolder.setLayout(new BorderLayout());
      speedHolder.add("West", lab[0]);
      // The speed value scales the time per sample in buildAudioStream: a larger value gives fewer
      // samples per step and a faster song. Save stores the value minus 15.
      speedBar = new Scrollbar(Scrollbar.HORIZONTAL, 15, 5, 55, 70+20);
      speedHolder.add("Center", speedBar);
      sevenAndText.add("North", sevenNotes); sevenAndText.add("South", speedHolder);
      specialHolder = new Panel();
      specialHolder.setLayout(new BorderLayout(3, 1));
      // One scroll unit is 8 pixels. A bar is barLength*2+1 units wide: 16 pixels per step plus 8.
      bar = new Scrollbar(Scrollbar.HORIZONTAL, 0, 6*barLength, 0, barLength*186);
      cb[0] = new Button("Make");
      cb[1] = new Button("Play");
      cb[2] = new Button("Stop");
      cb[3] = new Button("3/4");
      cb[4] = new Button("4/4");
      cb[5] = new Button("Clear");
      cb[6] = new Button("Load");
      cb[7] = new Button("Reset");
      cb[8] = new Button("Save");
      for(idx=0; idx<9; idx++)
      {
         cb[idx].setBackground(Color.lightGray); mainButtons.add(cb[idx]);
      }
      allOfIt.add("North", bar);
      specialHolder.add("West", sevenAndText); specialHolder.add("Center", canvasHolder);
      allOfIt.add("Center", specialHolder); allOfIt.add("South", mainButtons);
      setLayout(new BorderLayout());
      choiceHolder = new Panel();
      inFiles.setBackground(Color.lightGray); choiceHolder.add(inFiles);
      // The song picker stays hidden until Load shows it.
      add("South", allOfIt); add("North", choiceHolder); choiceHolder.hide();
      // Fills the rest codes of the empty first bar so the first drawing shows rests.
      computePauses(0);
      // Loads the first listed song, if there is one, over the empty sheet.
      if(inFiles.countItems() > 0) loadNotes(trueInFiles.getItem(0));
      drawPace(); updateSheet();
   } // init

   public void prepareGraphics()
   {
      // splash1 is one row of seven 30-pixel segments, where segment j blends triple j into triple
      // j+1; at kdx 15 each channel is the mean of the two.
      int[] cData = new int[210], cData2 = new int[50];
      MediaTracker tracker = new MediaTracker(this);
      Image tempTile = getImage(getCodeBase(), "notes.gif");
      tracker.addImage(tempTile, 0);
      for(jdx=0; jdx<7; jdx++)
         for(kdx=0; kdx<30; kdx++)
            cData[30*jdx+kdx] = ((int)(colVals[3*jdx]*(30-kdx)/30.+
              colVals[3*jdx+3]*kdx/30.)<<16)|(((int)(colVals[3*jdx+1]*(30-kdx)/30.+
              colVals[3*jdx+4]*kdx/30.))<<8)|
              ((int)(colVals[3*jdx+2]*(30-kdx)/30.+colVals[3*jdx+5]*kdx/30.))|opaque;
      splash1 = createImage(new MemoryImageSource(210, 1, cData, 0, 210));
      for(kdx=0; kdx<50; kdx++)
         cData2[kdx] = ((int)(colVals[0]*(50-kdx)/50.+colVals[21]*kdx/50.)<<16)|
           (((int)(colVals[1]*(50-kdx)/50.+colVals[22]*kdx/50.))<<8)|
           ((int)(colVals[2]*(50-kdx)/50.+colVals[23]*kdx/50.))|opaque;
      // A 50-pixel column running from the first color to gray.
      splash2 = createImage(new MemoryImageSource(1, 50, cData2, 0, 1));
      tracker.addImage(splash1, 0); tracker.addImage(splash2, 0);
      // Waits for the gradients and the tile image before pixels are grabbed from the tile.
      try { tracker.waitForID(0); } catch (InterruptedException e) { }
      cData = new int[96*144];
      // Copies the top-left 96x144 pixels of the tile as packed ARGB.
      PixelGrabber pg = new PixelGrabber(tempTile, 0, 0, 96, 144, cData, 0, 96);
      showStatus("Grabbing pixels");
      try { pg.grabPixels(); }  catch (InterruptedException e) { }
      // Views the right 32 columns of the grabbed pixels (start 64, row width 96); the clefs, two
      // meter marks and four rest glyphs are cut from this area.
      MemoryImageSource mis = new MemoryImageSource(32, 144, cData, 64, 96);
      clefs = createImage(new FilteredImageSource(mis, new CropImageFilter(0,0,32,102)));
      tracker.addImage(clefs, 1);
      paces[0] = createImage(new FilteredImageSource(mis, new CropImageFilter(0,102,8,15)));
      tracker.addImage(paces[0], 1);
      paces[1] = createImage(new FilteredImageSource(mis, new CropImageFilter(8,102,8,15)));
      tracker.addImage(paces[1], 1);
      for(idx=0; idx<4; idx++)
      {
         pauses[idx] =
           createImage(new FilteredImageSource(mis, new CropImageFilter(8*idx,120,8,24)));
         tracker.addImage(pauses[idx], 1);
      }
      try { tracker.waitForID(1); } catch (InterruptedException e) { }
      // The left 64 columns become 8-bit palette indexes, taken from the low (blue) byte of each
      // pixel.
      byte[] bData = new byte[144*64]; byte[][] bCol = new byte[4][256];
      for(jdx=0; jdx<24*6; jdx++)
         for(kdx=0; kdx<64; kdx++)
            bData[jdx*64+kdx] = (byte)(cData[jdx*96+kdx]&255);
      // In this palette, index 255 is opaque white and index 0 is opaque black. Index 63 is opaque
      // in the voice color set below, and every other index is fully transparent.
      for(idx=0; idx<4; idx++) bCol[idx][255] = (byte)255;  // standard colors
      bCol[3][0] = (byte)255; bCol[3][63] = (byte)255;
      for(idx=0; idx<7; idx++)
      {
         bCol[0][63] = (byte)colVals[3*idx];
         bCol[1][63] = (byte)colVals[3*idx+1];
         bCol[2][63] = (byte)colVals[3*idx+2];
         mis = new MemoryImageSource(64, 144,
           new IndexColorModel(8, 256, bCol[0], bCol[1], bCol[2], bCol[3]), bData, 0, 64);
         showStatus("Creating note set "+idx);
         // Cuts the 64x144 area into 24 cells of 16x24, four per row, so the glyph index is
         // 4*row+column.
         for(jdx=0; jdx<6; jdx++)
            for(kdx=0; kdx<4; kdx++)
            {
               notePics[idx][4*jdx+kdx] = createImage
                 (new FilteredImageSource(mis, new CropImageFilter(16*kdx, 24*jdx, 16, 24)));
               tracker.addImage(notePics[idx][4*jdx+kdx], 2);
            }
      }
      showStatus("Waiting for completion");
      // All note glyphs must finish loading before the sheet is drawn.
      try { tracker.waitForID(2); } catch (InterruptedException e) { }
      // clefIm is the fixed left margin: the clefs over white, with five staff lines per staff.
      // The upper staff spans y 28..56 and the lower spans 95..123.
      clefIm = createImage(46, 142); clefG = clefIm.getGraphics();
      clefG.setColor(Color.white); clefG.fillRect(0, 0, 46, 144);
      clefG.drawImage(clefs, 0, 22, this); clefG.setColor(Color.black);
      for(idx=0; idx<5; idx++)
      {
         clefG.drawLine(32, 28+7*idx, 46, 28+7*idx);
         clefG.drawLine(32, 95+7*idx, 46, 95+7*idx);
      }
      // offImage holds the visible sheet, and offImage2 is a copy used when shifting it by one
      // scroll unit. strip and strip2 are 16-pixel columns used while dragging a note.
      offImage = createImage(382, 142); offG = offImage.getGraphics();
      offImage2 = createImage(382, 142); offG2 = offImage2.getGraphics();
      strip = createImage(16, 142); sG = strip.getGraphics();
      strip2 = createImage(16, 142); sG2 = strip2.getGraphics();
   } // end prepareGraphics

   public void drawPace()
   {
      // Draws the meter glyph for 6-step bars, or the one for any other length, into clefIm on
      // both staves; it shows after the next updateSheet.
      if(barLength==6)
      {
         clefG.drawImage(paces[1], 35, 35, this);
         clefG.drawImage(paces[1], 35, 102, this);
      }
      else
      {
         clefG.drawImage(paces[0], 35, 35, this);
         clefG.drawImage(paces[0], 35, 102, this);
      }
   }

   public void drawNote(int x, int h, int l, int col, Graphics g)
   {
      // Draws a short ledger line for the note when its pitch has one.
      if(lines[h]>0)
      {
         g.setColor(Color.black);
         g.drawLine(x+2, lines[h], x+14, lines[h]);
      }
      // The glyph index is the flip half, plus the length column, plus 1 for flagged pitches. For
      // pitch 20 and length 4 that is 12+6+0 = 18, drawn at y 99-3 = 96.
      g.drawImage(notePics[col][flipOffset[h]+lengthVal[l]+noteHash[h]],
        x, noteH[h]+noteDH[h], this);
   }

   public void drawBar(int x, int bar, Graphics g)
   {
      // A bar is barLength*16+8 pixels wide (136 for 8 steps) and ends in a two-pixel line across
      // both staves.
      g.setColor(Color.white); g.fillRect(x, 0, barLength*16+8, 142);
      g.setColor(Color.black);
      g.drawLine(x+barLength*16+6, 28, x+barLength*16+6, 123);
      g.drawLine(x+barLength*16+7, 28, x+barLength*16+7, 123);
      for(idx=0; idx<5; idx++)
      {
         g.drawLine(x, 28+7*idx, x+barLength*16+8, 28+7*idx);
         g.drawLine(x, 95+7*idx, x+barLength*16+8, 95+7*idx);
      }
      // A thick mark at the left edge of bar lastBar shows where the used bars end.
      if(bar==lastBar && bar>0)
         g.fillRect(x+2, 28, 3, 95);
      // Each note is drawn at its step's x plus a shift for its length, in its voice's color.
      for(ldx=0; ldx<7; ldx++)
         for(idx=0; idx<barLength; idx++)
            if(noteData[ldx][bar*barLength+idx]>0)
               drawNote(x+4+idx*16+lengthOffset[noteData[ldx][bar*barLength+idx]],
                 noteData[ldx+7][bar*barLength+idx],
                 noteData[ldx][bar*barLength+idx], ldx, g);
      // Row 14 packs one rest code per staff. The low three bits hold the lower staff's code,
      // drawn at y 98, and the value divided by 8 holds the upper staff's, drawn at y 31. Code c
      // uses rest glyph c-1.
      for(idx=0; idx<barLength; idx++)
      {
         mdx = noteData[14][bar*barLength+idx];
         if((mdx&7)>0) g.drawImage(pauses[(mdx&7)-1], x+8+idx*16+pauseOffset[mdx&7], 98, this);
         if(mdx/8>0) g.drawImage(pauses[mdx/8-1], x+8+idx*16+pauseOffset[mdx/8], 31, this);
      }
   }

   public void updateSheet()
   {
      if(scrollPos<6) offG.drawImage(clefIm, -scrollPos*8, 0, this);
      // Finds the first bar that reaches into view; in scroll units the clef takes 6 and each bar
      // takes barLength*2+1. With scrollPos 0 and 8-step bars, jdx is -1 and kdx is -90. The loop
      // then moves to bar 0 at x 46, and bars are drawn at 46, 182 and 318 until x reaches 382.
      jdx = (scrollPos+barLength*2+1-6)/(barLength*2+1)-1;
      kdx = jdx*8*(barLength*2+1)+46-8*scrollPos;
      while(jdx<0) { jdx++; kdx += 8*(barLength*2+1); }
      for(ldx=kdx; kdx < 382; jdx++, kdx += 8*(barLength*2+1))
         drawBar(kdx, jdx, offG);
   }

   public void computePauses(int bar)
   {
      // Clears the bar's rest codes and coverage flags before rebuilding them from the notes.
      for(jdx=0; jdx<barLength; jdx++)
      {
         occupied[0][jdx] = 0;
         occupied[1][jdx] = 0;
         noteData[14][bar*barLength+jdx] = 0;
      }
      for(jdx=0; jdx<7; jdx++)
         for(kdx=0; kdx<barLength; kdx++)
         {
            if(noteData[jdx][bar*barLength+kdx]>0)
            {
               // Pitch indexes below 36 cover the lower staff and the rest cover the upper; a note
               // covers its length in steps from its start.
               if(noteData[jdx+7][bar*barLength+kdx]<36)
                  for(ldx=0; ldx<noteData[jdx][bar*barLength+kdx]; ldx++)
                     occupied[0][kdx+ldx] = 1;
               else for(ldx=0; ldx<noteData[jdx][bar*barLength+kdx]; ldx++)
                  occupied[1][kdx+ldx] = 1;
            }
         }
      // For each staff, tries rests of 8, 4, 2 and 1 steps (codes 4 down to 1). A rest goes only
      // at a position aligned to its size where the free run is long enough, and it covers its
      // steps before smaller sizes are tried.
      for(ndx=0; ndx<2; ndx++)
         for(jdx=8, kdx=3; kdx>=0; jdx/=2, kdx--)
         {
            for(mdx=0, ldx=barLength-1; ldx>=0; ldx--)
            {
               if(occupied[ndx][ldx] == 0) mdx++; else mdx = 0;
               freeRight[ldx] = mdx;
            }
            // Example with 8 steps and a length-2 note at step 0: no 8-rest fits, a 4-rest (code
            // 3) goes at step 4, then a 2-rest (code 2) at step 2. An empty 6-step bar gets a
            // 4-rest at step 0 and a 2-rest at step 4.
            for(ldx=0; ldx<barLength; ldx+=jdx)
               if(freeRight[ldx]>=jdx)
               {
                  // Lower-staff codes add 1..4 and upper-staff codes add 8..32, which matches the
                  // split in drawBar.
                  noteData[14][(bar)*barLength+ldx] += (1+ndx*7)*(kdx+1);
                  for(mdx=ldx; mdx<ldx+jdx; mdx++)
                     occupied[ndx][mdx] = 1;
               }
         } // end ndx for
   }

   public void fixAudioBytes() // sets up mu-law table
   {
      // this stuff figures out the mu-law uncompression table
      idx = 32; mdx = 32; jdx = 1; ldx = 1; ndx = 255; odx = 0;
      // Fills outward from the table middle in eight segments. Segment k spans 32*2^k inputs (the
      // first spans 31); its output steps down once per 2^(k+1) inputs, from a start 16 below the
      // previous segment's. The last segment ends at offset 8159, so only inputs within ±8159 are
      // filled.
      for(kdx=0; kdx<8; kdx++)
      {
         while(ldx<mdx)
         {
            audioTable[8192+ldx] = (byte) (ndx-((ldx-odx)>>>jdx));
            // Negative inputs get the byte of the matching positive input with its top bit
            // cleared; for example, input 2 gives 255-(2>>>1) = 254.
            audioTable[8192-ldx] = (byte)(audioTable[8192+ldx]&127);
            ldx++;
         }
         jdx++; ndx -= 16; idx *= 2; odx = mdx; mdx += idx;
      }
      // Input 0 maps to byte 255.
      audioTable[8192] = -1;
   } // fixAudioBytes

   public void buildAudioStream()
   {
      // step 1: scale the waveforms to the range -1..1
      double[] phase = new double[7], envPos = new double[7];
      double nextTime = 0, barEnd, scale;
      double[] step = new double[7];
      // Time is measured in bars: each step adds 1/barLength and each sample adds timeStep, so a
      // step gets about 1/(barLength*timeStep) samples. With speed 60 and 8-step bars, timeStep is
      // 0.00012 and a step gets about 1042 samples.
      double timeStep = 0.000002*speedBar.getValue();
      double envStep = 0.015, barStep;
      // lastBar/timeStep samples cover the whole song; two more are added on top.
      rawAudio = new byte[(int)(lastBar/timeStep)+2];
      System.gc(); barStep = 1.0/barLength;
      int next;
      // getScale first takes the canvas edits into waveforms and envelopes, which the copy below
      // reads; it also resets every lCount to 0, which the note counter loop below depends on.
      scale = getScale(); next = 0;
      // Dividing by 30 makes a full swing about ±1 times the envelope value.
      for(barEnd=0, idx=0; idx<7; idx++)
      {
         for(jdx=0; jdx<64; jdx++)
            waveData[idx][jdx] = waveforms[idx][jdx]/30.;
      }
      for(idx=0; idx<lastBar*barLength; idx++)
      {
         for(jdx=0; jdx<7; jdx++)
         {
            // A voice sounds while lCount is above 0. An onset sets lCount to the note length,
            // restarts the envelope, and looks up frequencies by the note's pitch.
            lCount[jdx]--;
            if(noteData[jdx][idx]>0)
            {
               lCount[jdx] = noteData[jdx][idx];
               // The phase advances 0.008*f table entries per sample, so a 64-entry cycle lasts
               // 8000/f samples, about 65 for frequencies[0].
               step[jdx] = 0.008*frequencies[noteData[jdx+7][idx]];
               envPos[jdx] = 0;
            }
         }
         barEnd += barStep;
         for(; nextTime < barEnd; nextTime += timeStep)
         {
            double sample = 0;
            for(jdx=0; jdx<7; jdx++)
            {
               if(lCount[jdx]>0)
               {
                  sample += waveData[jdx][(int)phase[jdx]]*
                    envelopes[jdx][(int)envPos[jdx]];
                  phase[jdx] += step[jdx];
                  // The phase wraps at 64, the end of the table.
                  if(phase[jdx]>=64) phase[jdx] -= 64;
                  // The envelope moves one point about every 67 samples and holds its last value
                  // after point 63.
                  envPos[jdx] += envStep; if(envPos[jdx]>63) envPos[jdx] = 63;
               }
            }
            // The scaled sum is offset by 8192 into audioTable, so index 8192 stands for a zero
            // sum.
            rawAudio[next] = audioTable[8192+(int)(sample*scale)]; next++;
         }
         // Reports progress once per bar.
         if(idx%barLength == 0)
            showStatus("Processing..."+(100*idx/lastBar/barLength)+"%");
      }
   } // end buildAudioStream

   public double getScale()
   {
      double scale; int maxGlobal;
      // The loop after this mirrors buildAudioStream's note counter. It adds the envelope peak of
      // every voice sounding at each step, which gives the largest possible summed amplitude.
      waveC.extractData(); envC.extractData();
      for(idx=0; idx<7; idx++)
      {
         for(kdx=0, jdx=0; jdx<64; jdx++)
            if(envelopes[idx][jdx] > kdx) kdx = envelopes[idx][jdx];
         maxVol[idx] = kdx; lCount[idx] = 0;
      }
      for(maxGlobal=0, idx=0; idx<lastBar*barLength; idx++)
      {
         for(kdx=0, jdx=0; jdx<7; jdx++)
         {
            lCount[jdx]--;
            if(noteData[jdx][idx]>0) lCount[jdx] = noteData[jdx][idx];
            if(lCount[jdx]>0) kdx += maxVol[jdx];
         }
         if(kdx>maxGlobal) maxGlobal = kdx;
      }
      // Example: three voices at the default peak of 4032 sounding together give 12096, so scale
      // is about 0.674; two give 8064, so scale stays 1. The 8150 limit keeps the sums inside the
      // ±8159 range filled by fixAudioBytes.
      if(maxGlobal>8150) scale = (double)8150/maxGlobal; else scale = 1;
      return scale;
   } // end getScale

   public void saveNotes()
   {
      double scale; int[] hasTrack = new int[7];
      // The current voice's canvases are read and redisplayed before the arrays are written out.
      waveC.extractData(); waveC.newData(waveforms[currCol], noteCol[currCol]);
      envC.extractData(); envC.newData(envelopes[currCol], noteCol[currCol]);
      bufPos = 0; scale = getScale();
      // The header holds the bar length, the speed minus 15, the bar count as two base-64 digits,
      // and scale*4095 as two digits. Then come the index of each used voice and 40 as terminator.
      // Each value v is written as character 32+v.
      putFileByte(barLength);
      putFileByte(speedBar.getValue()-15);
      putFileByte(lastBar/64); putFileByte(lastBar%64);
      putFileByte(((int)(scale*4095.0))/64); putFileByte(((int)(scale*4095.0))%64);
      for(jdx=6, idx=0; idx<7; idx++)
      {
         hasTrack[idx] = 0;
         for(kdx=lastBar*barLength, ldx=0; ldx<kdx; ldx++)
            if(noteData[idx][ldx]>0) { ldx = kdx+1; }
         if(ldx>kdx) { hasTrack[idx] = 1; putFileByte(idx); }
      }
      putFileByte(40);
      // Pads the header with nul characters to a full 64-character line, so each voice's data
      // starts on a new line; loading skips these characters.
      for(outChars[64]='\0'; bufPos<64; outChars[bufPos++]='\0');
      for(idx=0; idx<7; idx++)
         if(hasTrack[idx]>0)   // if the track is used
         {
            // Each voice writes 64 waveform values as 30+v, then 64 envelope values as two base-64
            // digits each, then its note and gap pairs.
            for(jdx=0; jdx<64; jdx++) putFileByte(30+waveforms[idx][jdx]);
            for(jdx=0; jdx<64; jdx++)
            {
               putFileByte(envelopes[idx][jdx]/64);
               putFileByte(envelopes[idx][jdx]%64);
            }
            // Notes are written as pitch then length. Runs of empty steps are written as 72 then
            // the count, split at 64, so 70 empty steps become (72,64) then (72,6). A note start
            // is skipped by its length, so steps inside a note are not scanned.
            for(jdx=0, kdx=0, ldx=0; jdx<lastBar*barLength; )
            {
               if(kdx>63)
               {
                  putFileByte(72);
                  putFileByte(64);
                  kdx = 0;
               }
               else if(noteData[idx][jdx] == 0)
               { jdx++; kdx++; }
               else
               {
                  if(kdx>0)
                  {
                     putFileByte(72);
                     putFileByte(kdx);
                     kdx = 0;
                  }
                  putFileByte(noteData[idx+7][jdx]);
                  putFileByte(noteData[idx][jdx]);
                  jdx += noteData[idx][jdx];
               }
            }
            if(kdx>0) { putFileByte(72); putFileByte(kdx); }
            for(; bufPos<64; outChars[bufPos++]='\0');
         } // end if
      // Prints the last, partly filled line.
      System.out.println(outChars);
   } // end saveNotes

   public void putFileByte(int val)
   {
      // Prints a full line before starting the next one, so every line but the last carries 64
      // characters.
      if(bufPos>63) { System.out.println(outChars); bufPos = 0; }
      outChars[bufPos++] = (char) (32+val);
   }

   public void loadNotes(String fileName) // Fills buffer from file
   {
      // Kept so that steps beyond a shorter loaded song can be cleared at the end.
      oldLength = barLength*lastBar;
      int[] hasTrack = new int[7];
      bufPos = 0; bufLength = 0;
      try
      {  // open the file relative to the applet's code base
         URLConnection urlconn = new URL(getCodeBase(), fileName).openConnection();
         urlconn.connect();
         fileInput = urlconn.getInputStream();
      }  catch(Exception e) { return; }  // a song that can't be opened leaves the sheet as it was
      // Reads the header written by saveNotes; the two scale digits are discarded, and getScale
      // computes the scale again at the next Make.
      barLength = getFileByte();
      speedBar.setValue(getFileByte()+15);
      lastBar = 64*getFileByte(); lastBar += getFileByte();
      jdx = getFileByte(); jdx = getFileByte();
      for(idx=0; idx<7; idx++) hasTrack[idx] = 0;
      // Voice indexes are read until a value of 8 or more arrives; the saved 40 ends the list.
      for(jdx=getFileByte(); jdx<8; jdx=getFileByte()) hasTrack[jdx] = 1;
      for(idx=0; idx<7; idx++)
      {
         // Clears the voice's lengths across the new song length before reading, so unused voices
         // end up empty.
         for(jdx=0; jdx<barLength*lastBar; jdx++) noteData[idx][jdx] = 0;
         if(hasTrack[idx]>0)   // if the track is used
         {
            for(jdx=0; jdx<64; jdx++) waveforms[idx][jdx] = getFileByte()-30;
            for(jdx=0; jdx<64; jdx++) envelopes[idx][jdx] = 64*getFileByte()+getFileByte();
            // Refreshes the canvases when the loaded voice is the one on screen.
            if(idx==currCol)
            {
               waveC.newData(waveforms[currCol], noteCol[currCol]);
               envC.newData(envelopes[currCol], noteCol[currCol]);
            }
            for(jdx=0; jdx<barLength*lastBar; )
            {
               // Each pair is a pitch and length, or 72 and a gap length; either way the position
               // advances by the second value.
               kdx = getFileByte(); ldx = getFileByte();
               if(kdx<72)
               {
                  noteData[idx][jdx] = (byte) ldx;
                  noteData[idx+7][jdx] = (byte) kdx;
               }
               jdx += ldx;
            }
         }
      }
      try { fileInput.close(); } catch(Exception e) {}
      // Rebuilds the rest codes of every loaded bar.
      for(idx=0; idx<lastBar; idx++) computePauses(idx);
      // When the new song is shorter, clears the note lengths and rest codes left over from the
      // old one.
      if(oldLength>lastBar*barLength)
         for(idx=lastBar*barLength; idx<oldLength; idx++)
         {
            for(jdx=0; jdx<7; jdx++) noteData[jdx][idx] = 0;
            noteData[14][idx] = 0;
         }
   } // end loadNotes

   public byte getFileByte()
   {
      // Skips characters below 32, such as line ends and the nul padding, refilling the buffer as
      // needed. The loop's update steps past the character taken, and end of data throws
      // IllegalStateException.
      for(btemp=0; btemp<32; bufPos++)
      {
         if(bufPos>=bufLength)
         {
            try { bufLength = fileInput.read(fileBuffer); }
            catch(Exception e){ bufLength = -1; }
            if(bufLength<0) throw new IllegalStateException("Unexpected end of song data");
            bufPos = 0;
         }
         btemp = fileBuffer[bufPos];
      }
      return (byte)(btemp-32);
   }

   public boolean handleEvent(Event evt) // in short, the main interface loop
   {
      // Page and absolute moves redraw every bar. Line steps shift the current sheet image by 8
      // pixels and redraw only one bar.
      scrollPos = bar.getValue();
      if(evt.target.equals(bar) && scrollPos != oldScrollPos)
      {
         if(evt.id == Event.SCROLL_ABSOLUTE || evt.id == Event.SCROLL_PAGE_UP ||
           evt.id == Event.SCROLL_PAGE_DOWN)
            updateSheet();
         else if(evt.id == Event.SCROLL_LINE_DOWN)
         {
            offG2.drawImage(offImage, 0, 0, this);
            jdx = (scrollPos+barLength*2+1-6)/(barLength*2+1)-1;
            kdx = jdx*8*(barLength*2+1)+46-8*scrollPos;
            // Moves to the first bar that starts within one bar width of the right edge; this bar
            // covers the newly exposed 8 pixels.
            while(kdx < 382-8*(barLength*2+1)) { jdx++; kdx += 8*(barLength*2+1); }
            offG.drawImage(offImage2, -8, 0, this);
            drawBar(kdx, jdx, offG);
         }
         else if(evt.id == Event.SCROLL_LINE_UP)
         {
            offG2.drawImage(offImage, 0, 0, this);
            // Near the start, the clef margin is drawn first and the shifted image then covers
            // everything from x 8 on.
            if(scrollPos<6) offG.drawImage(clefIm, -scrollPos*8, 0, this);
            jdx = (scrollPos+barLength*2+1-6)/(barLength*2+1)-1;
            kdx = jdx*8*(barLength*2+1)+46-8*scrollPos;
            while(jdx<0) { jdx++; kdx += 8*(barLength*2+1); }
            offG.drawImage(offImage2, 8, 0, this);
            drawBar(kdx, jdx, offG);
         }
         repaint();
         oldScrollPos = scrollPos;
      }
      switch (evt.id)
      {
         case Event.KEY_PRESS:
            checkKey(evt.key, evt.controlDown()); break;
         case Event.MOUSE_UP:
            // Ends a drag started by MOUSE_DOWN. The note is written back at its original step
            // with the pitch chosen while dragging; if no pitch was in reach, it stays removed.
            if(selectedLen > 0)
            {
               drawStrip = false;
               if(selectedVal>=0)
               {
                  noteData[selectedCol][selectedPos] = (byte)selectedLen;
                  noteData[selectedCol+7][selectedPos] = (byte)selectedVal;
               }
               // The rests and the bar image are rebuilt in both cases.
               computePauses(selectedPos/barLength);
               drawBar(barStart, selectedPos/barLength, offG);
               selectedLen = 0; repaint();
            }
            break;
         case Event.MOUSE_DOWN:
            // jdx is the mouse x inside the bar. A note head is placed at step*16+11 plus its
            // length shift across and 9+noteH down, and the closest note within 10 pixels (squared
            // distance under 100) wins. Voices are scanned from 6 to 0 and only a strictly closer
            // note replaces the choice, so the higher voice wins a tie. ndx packs step*8+voice.
            idx = getBarNum();
            if(idx>=0)
            {
               ndx = -1; mdx = 100;
               jdx = (mx-9-46+scrollPos*8-idx*(barLength*16+8));
               for(ldx=6; ldx >=0; ldx--)
               {
                  for(kdx=0; kdx<barLength; kdx++)
                  {
                     if(noteData[ldx][barLength*idx+kdx]>0)
                     {
                        odx = (kdx*16+11+lengthOffset
                          [noteData[ldx][barLength*idx+kdx]]-jdx);
                        odx *= odx;
                        odx += (9+noteH[noteData[ldx+7][barLength*idx+kdx]]-my)*
                          (9+noteH[noteData[ldx+7][barLength*idx+kdx]]-my);
                        if(odx<100 && odx< mdx)
                        { mdx = odx; ndx = kdx*8+ldx; }
                     }
                  }
               }
               if(ndx>=0)
               {
                  // The note is taken out of noteData so the bar drawn into the strip shows the
                  // background behind it.
                  selectedCol = ndx&7;
                  selectedPos = barLength*idx+ndx/8;
                  selectedLen = noteData[selectedCol][selectedPos];
                  selectedVal = noteData[selectedCol+7][selectedPos];
                  noteData[selectedCol][selectedPos] = 0;
                  noteData[selectedCol+7][selectedPos] = 0;
                  // barStart is the bar's x in offImage, and stripX is the note's x on screen.
                  barStart = mx-jdx-9;
                  stripX = 9+barStart+4+16*(ndx/8)+lengthOffset[selectedLen];
                  // dx clamps the strip to screen x 9..375 and records how far the note sits
                  // inside the strip. strip2 keeps the strip without the note for redrawing during
                  // the drag.
                  dx = (stripX-Math.max(Math.min(stripX, 375), 9));
                  drawBar(barStart-stripX+9+dx, idx, sG);
                  sG2.drawImage(strip, 0, 0, this);
                  drawNote(dx, selectedVal, selectedLen, selectedCol, sG);
                  drawStrip = true; stripX -= dx; repaint();
               }
            }
            break;
         case Event.MOUSE_DRAG:
            if(selectedLen > 0)
            {
               my = evt.y;
               // Picks the pitch nearest the mouse y within 5 pixels. Flagged pitches count as 2
               // pixels higher, so both of two pitches that share one noteH can be reached.
               for(jdx=25, selectedVal=-1, idx=0; idx<72; idx++)
               {
                  kdx = 9+noteH[idx]-2*noteHash[idx]-my; kdx *= kdx;
                  if(kdx<jdx) { jdx = kdx; selectedVal = idx; }
               }
               // Restores the empty strip before the note is drawn at its new pitch.
               sG.drawImage(strip2, 0, 0, this);
               // selectedVal -1 means no pitch, and the note is not drawn.
               if(selectedVal >= 0)
                  drawNote(dx, selectedVal, selectedLen, selectedCol, sG);
               drawStrip = true; repaint();
            }
            break;
         case Event.MOUSE_MOVE:
            // MOUSE_MOVE is the only source of mx, the value read by hit tests and placement.
            mx = evt.x; my = evt.y; break;
         case Event.ACTION_EVENT:
            if(evt.target instanceof Button)
            {
               // extractData is called on both canvases before newData switches them to the chosen
               // voice's arrays.
               for(idx=0; idx<7; idx++)
                  if(evt.target.equals(noteB[idx]))
                  {
                     currCol = idx;
                     waveC.extractData();
                     waveC.newData(waveforms[idx], noteCol[idx]);
                     envC.extractData();
                     envC.newData(envelopes[idx], noteCol[idx]);
                  }
               for(ctrlIdx=-1, idx=0; idx<9; idx++)
                  if(evt.target.equals(cb[idx])) ctrlIdx = idx;
               switch(ctrlIdx)
               {
                  case -1: break;
                  case 0:   //make
                     AudioPlayer.player.stop(soundStream);
                     buildAudioStream();
                     soundStream =
                       new AudioDataStream(new AudioData(rawAudio));
                     AudioPlayer.player.start(soundStream);
                     break;
                  // Play wraps the last built rawAudio in a fresh stream, so the song replays from
                  // its start.
                  case 1: // play
                     AudioPlayer.player.stop(soundStream);
                     soundStream =
                       new AudioDataStream(new AudioData(rawAudio));
                     AudioPlayer.player.start(soundStream);
                     break;
                  case 2: // stop
                     AudioPlayer.player.stop(soundStream); break;
                  // The meter changes only when the song is one bar long and no note has been
                  // placed by key since init or Clear.
                  case 3:  // 3/4
                     if(lastNote<0 && lastBar==1) 
                     {
                        barLength=6; drawPace();
                        computePauses(0); updateSheet(); repaint();
                     }
                     break;
                  case 4:  // 4/4
                     if(lastNote<0 && lastBar == 1) 
                     {
                        barLength=8; drawPace();
                        computePauses(0); updateSheet(); repaint();
                     }
                     break;
                  case 5:  // Clear
                     // Only the statement on the next line is the inner loop body; lastBar and
                     // lastNote are reset once, after both loops. All 15 rows are zeroed over the
                     // used steps.
                     for(idx=0; idx<barLength*lastBar; idx++)                     
                        for(jdx=0; jdx<15; jdx++)
                           noteData[jdx][idx]=0; lastBar=1; lastNote=-1;
                     computePauses(0); updateSheet(); repaint(); break;
                  case 6:  // Load
                     choiceHolder.show(); validate(); break;
                  case 7:  // Reset
                     // Restores only the current voice to its init defaults.
                     for(idx=0; idx<64; idx++)
                     {
                        waveforms[currCol][idx] = waveCopy[currCol][idx];
                        envelopes[currCol][idx] = envCopy[currCol][idx];
                     }
                     waveC.newData(waveforms[currCol], noteCol[currCol]);
                     envC.newData(envelopes[currCol], noteCol[currCol]); break;
                  case 8:  // Save
                     saveNotes(); break;
               }
            }
            else if(evt.target instanceof Choice)
            {
               // The picker index selects the file name kept at the same index in trueInFiles.
               idx = ((Choice)evt.target).getSelectedIndex();
               choiceHolder.hide(); validate();
               loadNotes(trueInFiles.getItem(idx));
               drawPace(); updateSheet(); repaint();
            }
      }
      // Returning false leaves the event unhandled here, so AWT passes it on.
      return false;
   }

   public void checkKey(int key, boolean ctrlDown)
   {
      // Matches a voice letter typed in upper or lower case; lower case is 32 above upper.
      for(idx=0; idx<7; idx++)
         if(key == colNames.charAt(idx) || key-32 == colNames.charAt(idx))
         {
            currCol = idx;
            waveC.extractData();
            waveC.newData(waveforms[idx], noteCol[idx]);
            envC.extractData();
            envC.newData(envelopes[idx], noteCol[idx]);
         }
      switch (key)
      {
         // Deletes the note nearest the mouse, found with the same test as MOUSE_DOWN. odx saves
         // jdx because computePauses overwrites jdx before the bar is redrawn at mx-jdx-9.
         case Event.BACK_SPACE:  //Delete
            idx = getBarNum();
            if(idx>=0)
            {
               ndx = -1; mdx = 100;
               jdx = (mx-9-46+scrollPos*8-idx*(barLength*16+8));
               for(ldx=6; ldx >=0; ldx--)
               {
                  for(kdx=0; kdx<barLength; kdx++)
                  {
                     if(noteData[ldx][barLength*idx+kdx]>0)
                     {
                        odx = (kdx*16+11+lengthOffset
                          [noteData[ldx][barLength*idx+kdx]]-jdx);
                        odx *= odx;
                        odx += (9+noteH[noteData[ldx+7][barLength*idx+kdx]]-my)*
                          (9+noteH[noteData[ldx+7][barLength*idx+kdx]]-my);
                        if(odx<100 && odx< mdx)
                        { mdx = odx; ndx = kdx*8+ldx; }
                     }
                  }
               }
               if(ndx>=0)
               {
                  noteData[ndx&7][barLength*idx+ndx/8] = 0;
                  noteData[(ndx&7)+7][barLength*idx+ndx/8] = 0;
                  odx = jdx;
                  computePauses(idx);
                  drawBar(mx-odx-9, idx, offG);
                  repaint();
               }
            }
            break;
         // Keys '1', '2', '3', '4', '6' and '8' add a note of key&15 steps for the current voice;
         // for example, '6' (54) gives 6.
         case 49: case 50: case 51: case 52: case 54: case 56:
            idx = getBarNum();
            if(idx>=0)
            {
               jdx = (mx-9-46+scrollPos*8-idx*(barLength*16+8));
               for(kdx=0; kdx<barLength; kdx++) freeRight[kdx] = 0;
               // freeRight[k] becomes the free run from k to the voice's next note or the bar end,
               // and 0 inside notes.
               for(kdx=0; kdx<barLength; kdx++)
               {
                  for(; noteData[currCol][barLength*idx+kdx]>0 && kdx<barLength;
                    kdx += noteData[currCol][barLength*idx+kdx]);
                  for(ldx=0, mdx=kdx; mdx<barLength &&
                    noteData[currCol][barLength*idx+mdx] == 0;
                    mdx++, ldx++);
                  freeRight[kdx] = ldx;
               }
               // Chooses the closest step start within 10 pixels whose free run fits the new note.
               for(ldx=-1, mdx=100, kdx=0; kdx<barLength; kdx++)
               {
                  ndx = kdx*16+11+lengthOffset[key&15]-jdx;
                  ndx *= ndx;
                  if(ndx<100 && ndx< mdx && freeRight[kdx] >= (key&15))
                  {
                     ldx = kdx; mdx = ndx;
                  }
               }
               if(ldx>=0)
               {
                  // The pitch is the one nearest the mouse y; Ctrl moves it up to the next pitch
                  // when noteHash flags that pitch.
                  for(ndx=100, kdx=0; kdx<72; kdx++)
                  {
                     odx = 9+noteH[kdx]-my; odx *= odx;
                     if(odx<ndx) { ndx = odx; mdx = kdx; }
                  }
                  noteData[currCol][barLength*idx+ldx] = (byte)(key&15);
                  if(ctrlDown && noteHash[mdx+1]>0) mdx++;
                  noteData[currCol+7][barLength*idx+ldx] = (byte)mdx;
                  // Setting lastNote locks the meter buttons.
                  lastNote = barLength*idx+ldx;
                  // jdx is saved because computePauses overwrites it.
                  odx = jdx;
                  computePauses(idx);
                  // A note in a bar past the end grows the song up to that bar, and the whole
                  // sheet is redrawn so the end mark moves.
                  if(idx<lastBar) drawBar(mx-odx-9, idx, offG);
                  else
                  { lastBar=idx+1; updateSheet(); }
                  repaint();
               }
            }
            break;
      }
   }

   public int getBarNum()
   {
      // Accepts positions inside the sheet area right of the clef margin and returns the bar under
      // the mouse. With scrollPos 0 and 8-step bars, mx 200 gives (200-55)/136 = bar 1.
      if(mx>=9 && mx<391 && my>=9 && my < 155 && mx-46+scrollPos*8>=0)
         { return (mx-9-46+scrollPos*8)/(barLength*16+8); }
      return -1;
   }

   public int getXOffset(int barNum)
   {
      // Returns the mouse x in pixels from the left edge of bar barNum, the same value the hit
      // tests compute inline.
      return mx-9-46+scrollPos*8-barNum*(barLength*16+8);
   }

   public void paint(Graphics g)
   {
      // Stretches the one-pixel gradients into the top and left borders, then frames and draws the
      // sheet.
      g.drawImage(splash1, 0, 0, 370, 7, this);
      g.drawImage(splash2, 0, 7, 7, 100, this);
      g.setColor(Color.gray); g.draw3DRect(8, 8, 383, 143, false);
      g.draw3DRect(7, 7, 385, 145, false); g.setColor(Color.white);
      g.drawImage(offImage, 9, 9, this);
   }

   public void update(Graphics g)
   {
      // During a drag only the 16-pixel strip is drawn, once per repaint. Otherwise the whole
      // sheet image is copied, and the screen is not cleared first.
      if(drawStrip)
      {
         g.drawImage(strip, stripX, 9, this);
         drawStrip = false;
      }
      else g.drawImage(offImage, 9, 9, this);
   }
} // end rainbow
