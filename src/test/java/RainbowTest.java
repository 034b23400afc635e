/*
 * Tests the rainbow applet by hosting it in an undisplayed Frame, with one dynamic proxy acting as
 * both its AppletStub and its AppletContext, and then reading its fields after each step. Before
 * each test, start() gives it three song parameters, the last naming a file that does not exist.
 * The helpers send old-style AWT Events straight to handleEvent: a mouse move sets the pointer,
 * which the applet keeps in mx and my. A digit key with the same coordinates then places a note
 * there. Save is read by capturing System.out, and the sheet is compared pixel by pixel through
 * offImage.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives the applet as its host does (under Xvfb), with the shipped songs as its code base. */
public class RainbowTest {
   /**
    * A relative path, so it resolves against the working directory and the tests must run from the
    * project root.
    */
   static final File WEB = new File("src/main/web");
   Frame frame;
   rainbow r;

   @Before public void startSongs() throws Exception
   {
      start("file1", "march.txt", "title1", "March", "file2", "waltz.txt", "title2", "Waltz",
        "file3", "missing.txt");
   }

   @After public void close() { frame.dispose(); }

   /** The host's part: code base, parameters, getImage and showStatus; then init. */
   void start(String... params) throws Exception
   {
      // start() is called again inside some tests, and @After disposes only the latest frame, so
      // the earlier one is closed here.
      if(frame != null) frame.dispose();
      URL base = WEB.toURI().toURL();
      // Both interfaces share one handler, and getAppletContext returns the proxy itself, so
      // context calls such as getImage reach the same switch.
      Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, m, a) -> {
           switch(m.getName())
           {
              case "getCodeBase": case "getDocumentBase": return base;
              case "getAppletContext": return proxy;
              case "getImage": return Toolkit.getDefaultToolkit().getImage((URL)a[0]);
              case "isActive": return true;
              // params must alternate name and value; when no name matches, the loop ends and
              // control falls into default, so an unknown parameter gives null.
              case "getParameter":
                 for(int i=0; i<params.length; i+=2) if(params[i].equals(a[0])) return params[i+1];
              default: return null;
           }
        });
      frame = new Frame();
      r = new rainbow();
      r.setStub((AppletStub)host);
      // addNotify makes the frame and applet displayable without showing them, which the applet
      // needs in order to create off-screen images and get graphics.
      frame.add(r); frame.setSize(420, 340); frame.addNotify();
      // init runs after the stub is set and the peer exists, so it can read parameters and draw.
      r.init(); frame.validate();
   }

   boolean send(Object target, int id, int x, int y, int key, int mods)
   {
      // The Event fields are target, time 0, id, x, y, key and modifiers; the result is whether
      // the applet handled it.
      return r.handleEvent(new Event(target, 0, id, x, y, key, mods));
   }

   void press(Object target) { send(target, Event.ACTION_EVENT, 0, 0, 0, 0); }

   /** Scrolls bar b to the left of the sheet and points at the head of a note in slot s. */
   void pointAt(int b, int s, int len, int pitch)
   {
      // Bar b sits at scroll value b*(2*barLength+1), for example 17 for bar 1 at a bar length of
      // 8.
      r.bar.setValue(b*(2*r.barLength+1));
      send(r.bar, Event.SCROLL_ABSOLUTE, 0, 0, 0, 0);
      // x is 66 plus 16 per slot plus the offset for this length; y is 9 plus the pitch's height,
      // for example slot 2 gives 98+lengthOffset[len].
      send(r, Event.MOUSE_MOVE, 66+16*s+r.lengthOffset[len], 9+r.noteH[pitch], 0, 0);
   }

   void place(int b, int s, int len, int pitch, boolean ctrl)
   {
      pointAt(b, s, len, pitch);
      // The length goes in as a digit key, so length 4 sends '4'; the key carries the pointer
      // position set by pointAt.
      send(r, Event.KEY_PRESS, r.mx, r.my, '0'+len, ctrl ? Event.CTRL_MASK : 0);
   }

   void drawTopLine(ActiveCanvas c)
   {
      // The canvas is painted first; then a press at (0,0) and a drag to the right edge draw a
      // flat line along its top.
      c.paint(c.getGraphics());
      c.mouseDown(null, 0, 0);
      c.mouseDrag(null, c.size().width-1, 0);
   }

   String save()
   {
      PrintStream out = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Save prints the song, so stdout is swapped for a buffer, and the finally block restores it
      // even if the press throws.
      System.setOut(new PrintStream(bytes));
      try { press(r.cb[8]); } finally { System.setOut(out); }
      return bytes.toString();
   }

   int[] sheetPixels() throws Exception
   {
      int[] px = new int[382*142];
      // grabPixels blocks until the 382x142 top-left region of the sheet image is copied into px.
      new PixelGrabber(r.offImage, 0, 0, 382, 142, px, 0, 382).grabPixels();
      return px;
   }

   @Test public void startLoadsTheFirstSong()
   {
      assertEquals(3, r.inFiles.countItems());
      assertEquals("Waltz", r.inFiles.getItem(1));
      assertEquals(8, r.barLength);
      assertEquals(4, r.lastBar);
      // Rows 0-6 hold each voice's note lengths, rows 7-13 its pitches, and row 14 the rests, one
      // column per slot.
      assertEquals(53, r.noteData[7][0]);
      assertEquals(2, r.noteData[0][0]);
   }

   @Test public void voiceButtonsAndLetterKeysPickTheVoice()
   {
      press(r.noteB[2]);
      assertEquals(2, r.currCol);
      send(r, Event.KEY_PRESS, 0, 0, 'g', 0);
      assertEquals(3, r.currCol);
      send(r, Event.KEY_PRESS, 0, 0, 'V', 0);
      assertEquals(6, r.currCol);
   }

   @Test public void drawnLinesGoBackIntoTheVoiceWhenAnotherIsPicked()
   {
      drawTopLine(r.waveC); r.envC.paint(r.envC.getGraphics());
      frame.setSize(620, 340); frame.validate();   // the canvases grow after their first paint
      drawTopLine(r.envC);
      press(r.noteB[1]);
      // A flat line drawn across the top gives all 64 samples one value, high on both canvases.
      for(int i=0; i<64; i++)
      {
         assertEquals(r.waveforms[0][0], r.waveforms[0][i]);
         assertEquals(r.envelopes[0][0], r.envelopes[0][i]);
      }
      assertTrue(r.waveforms[0][0] > 25 && r.envelopes[0][0] > 3900);
      // Voice 1 was never drawn on, so it still holds its starting waveform.
      assertArrayEquals(r.waveCopy[1], r.waveforms[1]);
   }

   @Test public void keysPlaceNotesAndANoteBehindTheLastBarExtendsTheSong()
   {
      press(r.cb[5]);
      place(0, 2, 4, 45, false);
      assertEquals(4, r.noteData[0][2]);
      assertEquals(45, r.noteData[7][2]);
      place(0, 0, 2, 41, true);   // Ctrl: the sharp above
      assertEquals(42, r.noteData[7][0]);
      place(0, 2, 2, 50, false);  // the slot is taken: nothing changes
      assertEquals(45, r.noteData[7][2]);
      // After Clear the song is one bar; a note in bar 1 (slot 8 at a bar length of 8) makes it
      // two.
      assertEquals(1, r.lastBar);
      place(1, 0, 8, 10, false);
      assertEquals(2, r.lastBar);
      assertEquals(8, r.noteData[0][8]);
   }

   @Test public void restsFillTheFreeSlotsOfEachStaff()
   {
      press(r.cb[5]);
      assertEquals(4+32, r.noteData[14][0]);          // whole rests on both staves
      place(0, 2, 4, 45, false);                      // upper staff, slots 2-5
      place(0, 0, 1, 10, false);                      // lower staff, slot 0
      assertArrayEquals(new byte[] { 16, 1, 2, 0, 3, 0, 16, 0 },
        Arrays.copyOf(r.noteData[14], 8));
   }

   @Test public void backspaceDeletesTheNoteUnderThePointer()
   {
      press(r.cb[5]);
      place(0, 2, 4, 45, false);
      // Deleting the only note returns row 14 to whole rests on both staves.
      send(r, Event.KEY_PRESS, r.mx, r.my, Event.BACK_SPACE, 0);
      assertEquals(0, r.noteData[0][2]);
      assertEquals(4+32, r.noteData[14][0]);
   }

   @Test public void draggedNotesMoveToTheNearestPitchOrAreDropped()
   {
      press(r.cb[5]);
      int[] to = { 48, 0 };
      place(0, 2, 4, 45, false);
      for(int pitch : to)
      {
         send(r, Event.MOUSE_DOWN, r.mx, r.my, 0, 0);
         send(r, Event.MOUSE_DRAG, r.mx, 9+r.noteH[pitch], 0, 0);
         send(r, Event.MOUSE_UP, r.mx, 9+r.noteH[pitch], 0, 0);
         assertEquals(4, r.noteData[0][2]);
         assertEquals(pitch, r.noteData[7][2]);
         // The move updates mx and my to the note's new head, so the next press lands on the note.
         send(r, Event.MOUSE_MOVE, r.mx, 9+r.noteH[pitch], 0, 0);
      }
      send(r, Event.MOUSE_DOWN, r.mx, r.my, 0, 0);
      // Dragging to y=200 is off the staves, so the note is removed.
      send(r, Event.MOUSE_DRAG, r.mx, 200, 0, 0);
      send(r, Event.MOUSE_UP, r.mx, 200, 0, 0);
      assertEquals(0, r.noteData[0][2]);
      assertEquals(4+32, r.noteData[14][0]);
   }

   @Test public void lineScrollsDrawWhatAFullRedrawDraws() throws Exception
   {
      int[] ids = { Event.SCROLL_LINE_DOWN, Event.SCROLL_LINE_DOWN, Event.SCROLL_LINE_UP };
      for(int id : ids)
      {
         // The event alone does not move the scrollbar, so the test sets its value first, as a
         // user's click would.
         r.bar.setValue(r.bar.getValue() + (id == Event.SCROLL_LINE_DOWN ? 1 : -1));
         send(r.bar, id, 0, 0, 0, 0);
         int[] stepped = sheetPixels();
         // updateSheet redraws fully; the pixels must match those drawn for the line step.
         r.updateSheet();
         assertArrayEquals(sheetPixels(), stepped);
      }
      int[] before = sheetPixels();
      r.bar.setValue(60);
      send(r.bar, Event.SCROLL_PAGE_DOWN, 0, 0, 0, 0);
      assertFalse(Arrays.equals(before, sheetPixels()));
   }

   @Test public void makeRendersTheSongAtTheSpeedSet()
   {
      r.speedBar.setValue(70);
      press(r.cb[0]);
      // At speed 70 the length is (int)(4/0.00014)+2 = 28571+2 = 28573 bytes.
      assertEquals((int)(4/0.00014)+2, r.rawAudio.length);
      int sounding = 0;
      // -1 is the silent byte (t[8192] in the table test), so most of the output must be sound.
      for(byte b : r.rawAudio) if(b != -1) sounding++;
      assertTrue(sounding > r.rawAudio.length/2);
      byte[] before = r.rawAudio;
      drawTopLine(r.waveC);   // Make renders the waveform just drawn
      press(r.cb[0]);
      assertFalse(Arrays.equals(before, r.rawAudio));
      // Save's second character carries the speed as 70-15+32 = 87.
      assertEquals(70-15+32, save().charAt(1));
   }

   @Test public void timeSignatureChangesOnlyWhileTheSongIsEmpty()
   {
      // The loaded march has notes, so this press leaves the bar length at 8; after Clear the same
      // press gives 6.
      press(r.cb[3]);
      assertEquals(8, r.barLength);
      press(r.cb[5]);
      press(r.cb[3]);
      assertEquals(6, r.barLength);
      press(r.cb[4]);
      assertEquals(8, r.barLength);
   }

   @Test public void clearRemovesEveryNote()
   {
      press(r.cb[5]);
      assertEquals(1, r.lastBar);
      // Checks only the first 32 slots of the 14 length and pitch rows.
      for(int v=0; v<14; v++) assertArrayEquals(new byte[32], Arrays.copyOf(r.noteData[v], 32));
   }

   @Test public void loadShowsTheTitlesAndLoadsTheChosenSong()
   {
      press(r.cb[6]);
      assertTrue(r.choiceHolder.isVisible());
      r.inFiles.select(1);
      // An action event on the list loads the selected song, Waltz, and hides the chooser.
      press(r.inFiles);
      assertFalse(r.choiceHolder.isVisible());
      assertEquals(6, r.barLength);
      assertEquals(4, r.lastBar);
      assertEquals(0, r.noteData[0][0]);   // the march's voice is gone
      assertTrue(r.noteData[3][0] > 0);
   }

   @Test(timeout = 30000) public void aSongThatCantBeReadLeavesTheSheetAsItWas() throws Exception
   {
      // Each row is cloned, since cloning only the outer array would share the rows with the
      // applet.
      byte[][] before = new byte[15][];
      for(int i=0; i<15; i++) before[i] = r.noteData[i].clone();
      r.inFiles.select(2);
      press(r.inFiles);
      assertEquals(4, r.lastBar);
      assertArrayEquals(before, r.noteData);
      File cut = File.createTempFile("cut", ".txt");
      Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(new File(WEB, "march.txt").toPath()), 200));
      // A file cut to its first 200 bytes must be refused with IllegalStateException.
      assertThrows(IllegalStateException.class, () -> r.loadNotes(cut.toURI().toString()));
      // With only a missing file to start from, the applet falls back to an empty one-bar song.
      start("file1", "missing.txt");
      assertEquals(1, r.lastBar);
      assertEquals(4+32, r.noteData[14][0]);
   }

   @Test public void resetGivesTheVoiceBackItsStartWaveformAndEnvelope()
   {
      drawTopLine(r.waveC); drawTopLine(r.envC);
      press(r.noteB[1]);
      // Voice 0 is picked again before Reset, so Reset acts on the voice that was drawn on.
      press(r.noteB[0]);
      press(r.cb[7]);
      assertArrayEquals(r.waveCopy[0], r.waveforms[0]);
      assertArrayEquals(r.envCopy[0], r.envelopes[0]);
   }

   @Test public void savePrintsTheLoadedSongAsItsFileHoldsIt() throws Exception
   {
      String saved = save();
      assertEquals(new String(Files.readAllBytes(new File(WEB, "march.txt").toPath())), saved);
      for(String line : saved.split("\n")) assertEquals(65, line.length());
   }

   @Test public void aSavedSongLoadsBackAsItWas() throws Exception
   {
      press(r.noteB[2]);
      place(1, 1, 3, 41, true);
      r.speedBar.setValue(80);
      drawTopLine(r.waveC);
      File song = File.createTempFile("song", ".txt");
      Files.write(song.toPath(), save().getBytes());
      byte[][] notes = r.noteData.clone();
      int[] wave = r.waveforms[2].clone();
      // No parameters, so nothing is loaded before the saved file is read back.
      start();
      r.loadNotes(song.toURI().toString());
      assertEquals(80, r.speedBar.getValue());
      // Voice 2's pitch row is 7+2=9, and bar 1 slot 1 at a bar length of 8 is slot 9; Ctrl raised
      // 41 to 42.
      assertEquals(42, r.noteData[9][9]);
      assertArrayEquals(wave, r.waveforms[2]);
      for(int v=0; v<15; v++) assertArrayEquals(notes[v], r.noteData[v]);
   }

   @Test public void scaleKeepsTheLoudestMomentUnder8150()
   {
      press(r.cb[5]);
      place(0, 0, 8, 45, false);
      press(r.noteB[1]);
      place(0, 0, 8, 45, false);
      assertEquals(1.0, r.getScale(), 0);                 // 2 x 4032 = 8064
      press(r.noteB[2]);
      place(0, 0, 4, 45, false);
      // Three voices at 4032 give 12096, which is over 8150, so the scale becomes 8150/12096.
      assertEquals(8150.0/(3*4032), r.getScale(), 1e-9);
      press(r.cb[0]);
   }

   @Test public void muLawTableMatchesMelodysAndFallsFromSilence() throws Exception
   {
      byte[] t = r.audioTable;
      assertArrayEquals(new Melody(new File(WEB, "march.txt").toURI().toURL()).audioTable, t);
      // The table is centred at 8192; bytes fall as the index moves away from silence, and each
      // negative entry equals its mirrored positive one with the top bit cleared.
      assertEquals(-1, t[8192]);
      assertEquals((byte)240, t[8192+31]);
      assertEquals((byte)239, t[8192+32]);
      assertEquals((byte)128, t[8192+8159]);
      for(int i=1; i<8160; i++)
      {
         assertTrue(i+"", (t[8192+i]&255) <= (t[8192+i-1]&255));
         assertEquals(t[8192+i]&127, t[8192-i]);
      }
   }

   @Test public void melodyRendersASavedSongAsTheAppletDoes() throws Exception
   {
      Melody m = new Melody(new File(WEB, "waltz.txt").toURI().toURL());
      r.inFiles.select(1);
      press(r.inFiles);
      press(r.cb[0]);
      assertEquals(r.rawAudio.length, m.rawAudio.length);
      int same = 0;
      // A byte counts as the same when it differs by less than 2, and 90% of bytes must match.
      for(int i=0; i<m.rawAudio.length; i++) if(Math.abs(m.rawAudio[i]-r.rawAudio[i]) < 2) same++;
      assertTrue(same > m.rawAudio.length*9/10);
   }

   @Test public void melodyRefusesMissingDataAndZeroLengths() throws Exception
   {
      File song = File.createTempFile("zero", ".txt");
      Files.write(song.toPath(), ("(H !__ H" + "N".repeat(192) + "H ").getBytes());
      for(File f : new File[] { new File(WEB, "missing.txt"), song })
         assertThrows(IllegalStateException.class, () -> new Melody(f.toURI().toURL()));
   }
}
