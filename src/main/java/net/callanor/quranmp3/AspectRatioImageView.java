/*
 * An ImageView whose measuring keeps the drawable's intrinsic aspect ratio. Styled attributes
 * choose which side drives the size, and can cap the available space at a fraction of a chosen
 * ancestor's size. onMeasure takes the space left after padding and applies that cap. It then
 * scales the drawable and passes EXACTLY specs with the padding added back to ImageView's own
 * measuring. With no drawable, no aspect flag, or a non-positive intrinsic size on the side it
 * needs, it falls back to default measuring.
 */
package net.callanor.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private final boolean widthAspect;
  private final boolean heightAspect;
  private final int parentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a =
      context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // ariv_aspect is a bit set: bit 1 lets the width drive the height, bit 2 lets the height drive
    // the width, and a value of 3 sets both, which fits the drawable inside both limits.
    widthAspect = (a.getInt(R.styleable.AspectRatioImageView_ariv_aspect, 0) & 1) == 1;
    heightAspect = (a.getInt(R.styleable.AspectRatioImageView_ariv_aspect, 0) & 2) == 2;
    // NO_ID means no ancestor limit; it also disables the ancestor search below.
    parentId = a.getResourceId(R.styleable.AspectRatioImageView_ariv_parent, View.NO_ID);
    // Both ratios default to 1, and when both are 1 the ancestor cap is skipped even if a parent
    // id is set.
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_width_ratio, 1);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_height_ratio, 1);
    a.recycle();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    int paddingX = this.getPaddingLeft() + this.getPaddingRight();
    int paddingY = this.getPaddingTop() + this.getPaddingBottom();
    double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
    double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
    // Limit the available size to a fraction of the chosen ancestor's size
    if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
      View parent = (View) this.getParent();
      while (parent != null) {
        if (parent.getId() == parentId) {
          ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
          if (parentParams != null) {
            // A positive layout width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT are
            // negative, so the ancestor's measured width is used instead. Example: a 1000 px
            // ancestor, ratio 0.5 and padding 20 give a cap of 480.
            double maxWidth =
              (parentParams.width > 0 ? parentParams.width : parent.getMeasuredWidth()) * widthRatio - paddingX;
            double maxHeight =
              (parentParams.height > 0 ? parentParams.height : parent.getMeasuredHeight()) * heightRatio - paddingY;
            // A non-positive cap, such as an ancestor not yet measured, leaves the available size
            // unchanged.
            if (maxWidth > 0 && availableWidth > maxWidth) {
              availableWidth = maxWidth;
            }
            if (maxHeight > 0 && availableHeight > maxHeight) {
              availableHeight = maxHeight;
            }
          }
          // Only the nearest ancestor with the matching id is used; the walk stops there whether
          // or not it had layout params.
          break;
        } else {
          parent = (View) parent.getParent();
        }
      }
    }
    double widthFactor, heightFactor;
    Drawable drawable = this.getDrawable();
    if (drawable != null) {
      if (widthAspect && heightAspect) {
        double w = drawable.getIntrinsicWidth();
        double h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
          // Fits the whole drawable inside both limits. Example: 200x100 image in 300x300 gives
          // scale 1.5 and a 300x150 content area. An unspecified side sets no limit, so the other
          // side alone gives the scale.
          double scale = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(availableWidth / w)
            : widthMode == MeasureSpec.UNSPECIFIED ? Math.abs(availableHeight / h)
            : Math.min(Math.abs(availableWidth / w), Math.abs(availableHeight / h));
          w *= scale;
          h *= scale;
          // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding removed
          // earlier is added back so the content area keeps the computed size.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + .5) + paddingX, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((int) (h + .5) + paddingY, MeasureSpec.EXACTLY));
        }
      } else if (widthAspect) {
        double w = drawable.getIntrinsicWidth();
        if (w > 0) {
          // Width drives: available width 300 and a 200x100 drawable give factor 1.5, so the
          // height becomes 150 plus vertical padding, while the width spec passes through
          // unchanged.
          widthFactor = availableWidth / w;
          heightFactor = drawable.getIntrinsicHeight();
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (heightFactor * widthFactor + .5) + paddingY,
            MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (heightAspect) {
        double h = drawable.getIntrinsicHeight();
        if (h > 0) {
          widthFactor = drawable.getIntrinsicWidth();
          // Height drives: available height 300 and a 200x100 drawable give factor 3, so the width
          // becomes 600 plus horizontal padding, while the height spec passes through unchanged.
          heightFactor = availableHeight / h;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (heightFactor * widthFactor + .5) + paddingX, MeasureSpec.EXACTLY),
            heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
