/*
 * Lays out a square circular menu. setMenuItemIconsAndTexts replaces all children with one
 * icon-over-label item per icon/label pair, then adds a single centre text view and remembers it
 * in centerView. onMeasure and onLayout treat centerView apart from the other children: they size
 * it and place it in the middle, and they space the items round a circle. Taps go to whatever
 * listener is set at tap time, so the listener may be set before or after the items are built.
 */
package circlemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A simple circular menu: item views (icon above label) are placed evenly on a circle,
 * with a centre view in the middle. Taps are reported through {@link OnMenuItemClickListener}.
 */
public class CircleMenuLayout extends ViewGroup {

    /**
     * setMenuItemIconsAndTexts adds this view last. onMeasure and onLayout compare each child to
     * it by identity, and while it is null every child counts as an item.
     */
    private View centerView;
    private OnMenuItemClickListener listener;

    public CircleMenuLayout(Context context) {
        super(context);
    }

    public CircleMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Builds one item per icon/label pair, plus the centre view. */
    public void setMenuItemIconsAndTexts(int[] icons, String[] texts) {
        // Clearing first makes a second call rebuild the menu rather than append to it, and
        // centerView is replaced further down.
        removeAllViews();
        Context context = getContext();
        // Pairs beyond the shorter array are dropped, so 5 icons with 3 texts give 3 items.
        int n = Math.min(icons.length, texts.length);
        for (int i = 0; i < n; i++) {
            // A final copy lets each click listener report its own index.
            final int position = i;
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);

            ImageView icon = new ImageView(context);
            icon.setImageResource(icons[i]);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A height of 0 with weight 1 gives the icon whatever height the label leaves inside
            // the square item.
            item.addView(icon, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

            TextView label = new TextView(context);
            label.setText(texts[i]);
            label.setTextSize(10);
            label.setGravity(Gravity.CENTER);
            item.addView(label, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read when the tap happens, so taps made while no listener is
                    // set are ignored.
                    if (listener != null) {
                        listener.itemClick(v, position);
                    }
                }
            });
            addView(item);
        }

        TextView center = new TextView(context);
        center.setText("X");
        center.setGravity(Gravity.CENTER);
        center.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.itemCenterClick(v);
                }
            }
        });
        centerView = center;
        addView(center);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // glViewService gives the menu's window a fixed size, which the layout fills.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);

        // With a 400 px side, items are measured at exactly 100 x 100 and the centre at 133 x 133
        // by integer division, whatever size the children would ask for.
        int itemSpec = MeasureSpec.makeMeasureSpec(size / 4, MeasureSpec.EXACTLY);
        int centerSpec = MeasureSpec.makeMeasureSpec(size / 3, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == centerView) {
                child.measure(centerSpec, centerSpec);
            } else {
                child.measure(itemSpec, itemSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int size = Math.min(r - l, b - t);
        // The centre comes from the full width and height, not from size, so the circle stays
        // centred in a non-square box.
        int cx = (r - l) / 2;
        int cy = (b - t) / 2;
        // The items share the angles among themselves, and the centre child takes no slot.
        int itemCount = centerView == null ? getChildCount() : getChildCount() - 1;
        int itemIndex = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            if (child == centerView) {
                // Writing the right edge as cx + cw - cw/2 keeps an odd width whole. With cw 133
                // the left edge is cx - 66 and the right edge is cx + 67.
                child.layout(cx - cw / 2, cy - ch / 2, cx + cw - cw / 2, cy + ch - ch / 2);
                continue;
            }
            // Item 0 at the top, then clockwise at equal angles.
            double angle = Math.toRadians(itemIndex * 360.0 / itemCount - 90);
            // Pulling the radius in by half an item keeps items inside the square. With size 400
            // and cw 100 the radius is 150, so with 4 items, item 0 is centred at (200, 50) and
            // item 1 at (350, 200), since screen y grows downward.
            double radius = size / 2.0 - cw / 2.0;
            int x = cx + (int) Math.round(radius * Math.cos(angle));
            int y = cy + (int) Math.round(radius * Math.sin(angle));
            child.layout(x - cw / 2, y - ch / 2, x + cw - cw / 2, y + ch - ch / 2);
            itemIndex++;
        }
    }

    /** Callbacks for item taps and centre taps. */
    public interface OnMenuItemClickListener {
        void itemClick(View view, int position);

        void itemCenterClick(View view);
    }
}
