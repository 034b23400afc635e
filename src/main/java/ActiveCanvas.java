/*
 * Shows 64 integer samples between a minimum and maximum as a line graph stretched across the
 * canvas width, and lets the user redraw it by dragging. The samples become one pixel row per
 * column only when painting needs them. Drags overwrite those rows with straight segments.
 * extractData samples the rows back into the caller's array, but only after an edit. A drag
 * narrows the column range the next update repaints, and each update widens it back to the full
 * width.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;

class ActiveCanvas extends Canvas {
    private int index;
    private int maxVal;
    private int minVal;
    private int startX;
    private int startY;
    private int leftY;
    private int rightY;
    private int x;
    private int lastIndex;
    /**
     * Column range [dirtyStart, dirtyEnd) that the next update clears and redraws.
     */
    private int dirtyStart;
    private int dirtyEnd;
    /**
     * One pixel row per canvas column, sized to the width when prepareGraph built it.
     */
    private int[] graphData;
    private int[] inData;
    private double fraction;
    private boolean visualized;
    private boolean altered;
    private Color color;
    private Dimension dim;

    /**
     * The graph is built lazily on the first paint, once the component has a size.
     */
    ActiveCanvas(Color color, int[] data, int minValue, int maxValue) {
        this.visualized = false;
        this.altered = false;
        this.setBackground(Color.white);
        this.color = color;
        this.inData = data;
        this.maxVal = maxValue;
        this.minVal = minValue;
    }

    public void newData(int[] data, Color color) {
        // Clearing altered keeps earlier edits from being written into the new array.
        this.altered = false;
        this.color = color;
        this.inData = data;
        this.visualized = false;
        this.repaint();
    }

    public void reshape(int x, int y, int width, int height) {
        // The graph is kept per pixel: take its edits at the old size and draw it again at the new.
        if (this.visualized && (width != this.size().width || height != this.size().height)) {
            this.extractData();
            this.altered = false;
            this.visualized = false;
        }
        super.reshape(x, y, width, height);
    }

    public void extractData() {
        if (!this.altered) {
            return;
        }

        Dimension dim = this.size();
        int n = 0;
        while (n < 64) {
            // Inverts prepareGraph's mapping at column n*width/64; e.g. height 100, min 0, max 200
            // and row 49 give 200*50/100 = 100.
            this.inData[n] = this.minVal + (this.maxVal - this.minVal) * (dim.height - 1 - this.graphData[n * dim.width / 64]) / dim.height;
            ++n;
        }
    }

    public boolean mouseDown(Event evt, int x, int y) {
        this.startX = x;
        this.startY = y;
        // Returning false leaves the event unhandled, so it can pass on to the container.
        return false;
    }

    public boolean mouseUp(Event evt, int x, int y) {
        this.repaint();
        return false;
    }

    public boolean mouseDrag(Event evt, int x, int y) {
        this.dim = this.size();
        this.index = Math.max(Math.min(this.startX, x), 0);
        this.lastIndex = Math.min(Math.max(this.startX, x), this.dim.width - 1);

        // A zero-width segment is skipped, which also keeps the division below from dividing by
        // zero.
        if (this.index == this.lastIndex) {
            return false;
        }
        this.altered = true;
        if (x > this.startX) {
            this.leftY = this.startY;
            this.rightY = y;
        } else {
            this.leftY = y;
            this.rightY = this.startY;
        }
        this.leftY = Math.min(Math.max(0, this.leftY), this.dim.height - 1);
        this.rightY = Math.min(Math.max(0, this.rightY), this.dim.height - 1);
        this.x = this.index;
        while (this.x <= this.lastIndex) {
            // Linear interpolation between the end rows; e.g. index 10, lastIndex 20, leftY 0,
            // rightY 50 give row 25 at column 15.
            this.graphData[this.x] = (this.rightY * (this.x - this.index) + this.leftY * (this.lastIndex - this.x)) / (this.lastIndex - this.index);
            ++this.x;
        }
        // Moving the start point joins successive drag events into one continuous polyline.
        this.startX = x;
        this.startY = y;
        this.dirtyStart = this.index;
        this.dirtyEnd = this.lastIndex + 1;
        this.repaint();
        return false;
    }

    private void prepareGraph() {
        this.dim = this.size();
        this.graphData = new int[this.dim.width];
        int n = 0;
        while (n < this.dim.width) {
            // Fractional position among the 63 gaps between samples; n*63/width picks the left
            // sample, so inData must hold 64 values.
            this.fraction = n * 63.0 / this.dim.width - n * 63 / this.dim.width;
            this.graphData[n] = this.dim.height - 1 - (int)(this.dim.height * ((1.0 - this.fraction) * this.inData[n * 63 / this.dim.width] + this.fraction * this.inData[n * 63 / this.dim.width + 1] - this.minVal) / (this.maxVal - this.minVal));
            ++n;
        }
        this.visualized = true;
        this.dirtyStart = 0;
        this.dirtyEnd = this.dim.width;
    }

    public void paint(Graphics g) {
        this.update(g);
    }

    public void update(Graphics g) {
        if (!this.visualized) {
            this.prepareGraph();
        }
        g.setColor(Color.white);
        this.dim = this.size();
        // Only the dirty columns are cleared, so a drag repaints just the edited span.
        g.fillRect(this.dirtyStart, 0, this.dirtyEnd - this.dirtyStart, this.dim.height);
        g.setColor(this.color);
        int x = this.dirtyStart;
        while (x < this.dirtyEnd - 1) {
            g.drawLine(x, this.graphData[x], x + 1, this.graphData[x + 1]);
            ++x;
        }
        // Restoring the full width makes the next repaint, such as after mouseUp, redraw every
        // column.
        this.dirtyStart = 0;
        this.dirtyEnd = this.dim.width;
    }
}
