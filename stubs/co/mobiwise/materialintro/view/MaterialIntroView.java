/*
 * Stand-in for the co.mobiwise.materialintro tour library, which no registry here serves.
 * After the delay it covers the activity with the mask colour, leaves a circle round the target
 * clear and shows the info text. A click removes it, performs the target's click when asked to
 * and tells the listener. Focus, gravity, shape, fade, dot and icon options have no effect here.
 */
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;

public class MaterialIntroView extends FrameLayout {
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView infoTextView;
    private int maskColor;
    private long delayMillis;
    private View target;
    private String usageId;
    private boolean performClick;
    private MaterialIntroListener listener;

    public MaterialIntroView(Context context) {
        super(context);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        infoTextView = new TextView(context);
        infoTextView.setTextColor(Color.WHITE);
        infoTextView.setPadding(48, 48, 48, 48);
        addView(infoTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(MaterialIntroView.this);
                if (performClick) {
                    target.performClick();
                }
                if (listener != null) {
                    listener.onUserClicked(usageId);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(maskColor);
        int[] targetLocation = new int[2];
        int[] ownLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        canvas.drawCircle(targetLocation[0] - ownLocation[0] + target.getWidth() / 2f,
                targetLocation[1] - ownLocation[1] + target.getHeight() / 2f,
                Math.max(target.getWidth(), target.getHeight()) / 2f, clearPaint);
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialIntroView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialIntroView(activity);
        }

        public Builder setMaskColor(int maskColor) {
            view.maskColor = maskColor;
            return this;
        }

        public Builder setDelayMillis(int delayMillis) {
            view.delayMillis = delayMillis;
            return this;
        }

        public Builder enableFadeAnimation(boolean enable) {
            return this;
        }

        public Builder setFocusGravity(FocusGravity focusGravity) {
            return this;
        }

        public Builder setFocusType(Focus focus) {
            return this;
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setInfoText(CharSequence infoText) {
            view.infoTextView.setText(infoText);
            return this;
        }

        public Builder setUsageId(String usageId) {
            view.usageId = usageId;
            return this;
        }

        public Builder enableDotAnimation(boolean enable) {
            return this;
        }

        public Builder enableIcon(boolean enable) {
            return this;
        }

        public Builder performClick(boolean performClick) {
            view.performClick = performClick;
            return this;
        }

        public Builder setShape(ShapeType shape) {
            return this;
        }

        public Builder setListener(MaterialIntroListener listener) {
            view.listener = listener;
            return this;
        }

        /**
         * The real library's show() does nothing for a usage id it has already recorded as
         * displayed, and it records the id once the view is dismissed. This stub keeps no such
         * record and adds the view on every call, so showing the tour only once is left to the
         * caller.
         */
        public void show() {
            final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            decorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    decorView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }, view.delayMillis);
        }
    }
}
