/*
 * A touch signature pad that records finger positions in a Parcelable State and redraws them as
 * line segments, with null entries marking the end of a stroke. onDraw first paints an optional
 * background bitmap, then connects each pair of consecutive non-null points. The state survives
 * recreation through onSaveInstanceState and onRestoreInstanceState, which carry the points, the
 * parent view state and any PNG bytes given through setSignBitmap. getSignBitmap renders the whole
 * view, background included, into PNG bytes.
 */
package com.welnonia.miqarerx.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.utils.Utils;

import java.util.ArrayList;

public class SignView extends View implements View.OnTouchListener {
    /**
     * One paint is used both for the background bitmap and for the stroke lines.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private State state;
    private Bitmap bitmap;

    public SignView(Context context) {
        super(context);
        init();
    }

    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The live state object is returned, with the parent state stored inside it.
        state.parentState = super.onSaveInstanceState();
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects the Parcelable produced by onSaveInstanceState. The bitmap is rebuilt
        // from PNG bytes, so a bitmap set only through setBitmap is not restored.
        this.state = (State) state;
        if (this.state.pngImage != null) {
            bitmap = Utils.bitmapFromPngBytes(this.state.pngImage);
        }
        super.onRestoreInstanceState(this.state.parentState);
    }

    private void init() {
        state = new State();
        setOnTouchListener(this);
        paint.setStrokeWidth(3F);
        setBackgroundColor(getResources().getColor(android.R.color.white));
        paint.setColor(getResources().getColor(R.color.group));
    }

    /**
     * Returns the live list, not a copy, so changes to it change the drawing.
     */
    public ArrayList<PointF> getPoints() {
        return state.points;
    }

    public void setPoints(ArrayList<PointF> points) {
        this.state.points.clear();
        this.state.points.addAll(points);
        this.invalidate();
    }

    public byte[] getSignBitmap() {
        // Returns null when there are no points, even if a background bitmap is shown.
        if (state.points.isEmpty()) {
            return null;
        }
        // The size comes from the current layout, so the view must already have a width and height
        // greater than zero, or createBitmap throws.
        Bitmap myBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(myBitmap);
        draw(myCanvas);
        return Utils.bitmapToPngBytes(myBitmap);
    }

    public void setSignBitmap(byte[] png) {
        // The bytes are kept in the state so that the bitmap can be decoded again after a restore.
        this.state.pngImage = png;
        setBitmap(Utils.bitmapFromPngBytes(png));
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap != null) {
            // The bitmap is drawn unscaled at the top-left corner.
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }

        PointF previous = null;
        for (PointF point : state.points) {
            // With points A, B, null, C, D, the lines A-B and C-D are drawn. Because previous
            // becomes null at the break, no line joins B to C.
            if (point != null && previous != null) {
                canvas.drawLine(point.x, point.y, previous.x, previous.y, paint);
            }
            previous = point;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // DOWN also adds a point, which starts a new stroke after the previous null
                // separator. Returning true keeps the later MOVE and UP events coming to this
                // listener.
                state.points.add(new PointF(event.getX(), event.getY()));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // Only a separator is added here, so there is nothing new to draw and no
                // invalidate.
                state.points.add(null);
                return true;
            default:
                // Other actions are not consumed and add nothing to the points.
                return false;
        }
    }

    public void clear() {
        bitmap = null;
        state.pngImage = null;
        state.points.clear();
        invalidate();
    }

    public static final class State implements Parcelable {
        public final ArrayList<PointF> points;
        public Parcelable parentState;
        public byte[] pngImage;

        public State() {
            points = new ArrayList<>();
        }

        /**
         * Fields must be read in the order writeToParcel writes them: list, parent state, length,
         * bytes. A length of -1 means no image, which keeps it distinct from an empty array.
         */
        private State(Parcel source) {
            points = source.readArrayList(getClass().getClassLoader());
            parentState = source.readParcelable(getClass().getClassLoader());
            int pngSize = source.readInt();
            if (pngSize == -1) {
                pngImage = null;
            } else {
                pngImage = new byte[pngSize];
                source.readByteArray(pngImage);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeList(points);
            // The parent state is written with flags 0, and the length is written before the bytes
            // so that the constructor can size its array.
            dest.writeParcelable(parentState, 0);
            if (pngImage == null) {
                dest.writeInt(-1);
            } else {
                dest.writeInt(pngImage.length);
                dest.writeByteArray(pngImage);
            }
        }

        /**
         * Android needs this static CREATOR to rebuild State from a Parcel.
         */
        public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
            public State createFromParcel(Parcel source) {
                return new State(source);
            }

            public State[] newArray(int size) {
                return new State[size];
            }
        };
    }
}
