package com.zalnodor.ustadyusufmansur;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * AspectRatioImageView is an ImageView that either calculates its height/width or width/height
 * ratio, or explicitly sets it.
 *
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Ratio type 3 sets both flags, which selects the fit-inside mode in onMeasure.
	 */
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
    private final int parentId;
    /**
     * Fractions of the parent container's size. With both left at 1.0 the parent limit is skipped,
     * even when parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;
	

    /**
     * AspectRatioImageView constructor.
     * 
     * @param context The context to use.
     * @param attrs XML attributes.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * AspectRatioImageView constructor.
     * 
     * @param context The context to use.
     * @param attrs XML attributes.
     * @param defStyle The default style to use.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // Bit 1 of the ratio type enables heightFromWidth, bit 2 enables widthFromHeight
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioType, 0) & 1) == 1;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioType, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must not be read after recycle.
        a.recycle();
    }

    /**
     * Overriding onMeasure allows us to change the dimensions of our View
     * to match the aspect ratio of the Bitmap we have set.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

    	// Get the measureSpec modes
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        
        // Get the measureSpec sizes
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // Get any padding that has been set on the View
        int paddingX = this.getPaddingLeft() + this.getPaddingRight();
        int paddingY = this.getPaddingTop() + this.getPaddingBottom();
        
        // Get the available dimensions without the padding
        double width = (double) MeasureSpec.getSize(widthMeasureSpec) - (double) paddingX;
        // Content sizes can go negative when padding exceeds the spec size.
        double height = (double) MeasureSpec.getSize(heightMeasureSpec) - (double) paddingY;
        
        // Needs a parent id and at least one ratio other than 1.0.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {

        	// Iterate through parents to find the container view with parentId
        	View parent = (View) this.getParent();
        	// Stops at the first ancestor with a matching id. If none matches, width and height
        	// are left as they are.
        	while (parent != null) {
        		// When we find it then limit our size by its width and height
        		if (parent.getId() == parentId) {
        			ViewGroup.LayoutParams lp = parent.getLayoutParams();
        			if (lp != null) {
                    	// MATCH_PARENT and WRAP_CONTENT are negative, so only an explicit layout
                    	// width is used directly. Example: parent 400 px, widthRatio 0.5, paddingX
                    	// 20 gives a limit of 180.
                    	double parentWidth = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
                    	double parentWidthAdj = (parentWidth * widthRatio) - paddingX;
                    	double parentHeightAdj = lp.height > 0 ? (lp.height * heightRatio) - paddingY :
                    		(parent.getMeasuredHeight() * heightRatio) - paddingY;
        			
	                    // A limit of 0 or less, such as from a parent not yet measured, is
	                    // ignored. The limit can only shrink the size, never grow it.
	                    if (parentWidthAdj > 0 && width > parentWidthAdj) {
	                    	width = parentWidthAdj;
	                    }
	                    if (parentHeightAdj > 0 && height > parentHeightAdj) {
	                    	height = parentHeightAdj;
	                    }
        			}
        			break;
        		} else {
        			parent = (View) parent.getParent();
        		}
        	}
        }

        // We must have a Drawable set before we try retrieving its dimensions
        Drawable d = getDrawable();
        if (d != null) {

        	// If we're calculating both height and width from each other, scale the
        	// Drawable so that it fits inside the available space
        	if (heightFromWidth && widthFromHeight) {
        		
        		// Calculate the new head/width ratio using the Drawable's intrinsic dimensions
        		double iWidth = d.getIntrinsicWidth();
        		double iHeight = d.getIntrinsicHeight();
	
        		// Drawables without an intrinsic size report -1, so they fall back to the normal
        		// measurement.
        		if (iWidth > 0 && iHeight > 0) {
        			// Adjust WxH to fit inside the target
        			double ratio = Math.min(Math.abs(width / iWidth), Math.abs(height / iHeight));
        			
        			// Round to the nearest integer
        			int w = (int) ((iWidth * ratio) + 0.5);
        			// Adding 0.5 before the int cast rounds half up for non-negative values.
        			int h = (int) ((iHeight * ratio) + 0.5);
    
        			// We have to include padding otherwise our dimensions
        			// will be off
        			super.onMeasure(
        					MeasureSpec.makeMeasureSpec(w + paddingX, MeasureSpec.EXACTLY),
        					MeasureSpec.makeMeasureSpec(h + paddingY, MeasureSpec.EXACTLY)
        			);
        			
        		} else {
        			// The image hasn't loaded yet, just stick to the original measurements for now
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        		
        	} else if (heightFromWidth) {
        		
        		// Calculate the new height-width ratio using the Drawable's intrinsic dimensions
        		double iWidth = d.getIntrinsicWidth();
	
        		if (iWidth > 0) {
        			// Set the height to match the ratio of the original width-height ratio
        			int h = (int) (((width * d.getIntrinsicHeight()) / iWidth) + 0.5);
    
        			// We have to include padding otherwise our dimensions
        			// will be off
        			super.onMeasure(widthMeasureSpec,
        					MeasureSpec.makeMeasureSpec(h + paddingY, MeasureSpec.EXACTLY)
        			);
        			
        		} else {
        			// The image hasn't loaded yet, just stick to the original measurements for now
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        		
        	} else if (widthFromHeight) {
        		
        		// Calculate the new width-height ratio using the Drawable's intrinsic dimensions
        		double iHeight = d.getIntrinsicHeight();
	
        		if (iHeight > 0) {
        			// Set the width to match the ratio of the original width-height ratio
        			int w = (int) (((height * d.getIntrinsicWidth()) / iHeight) + 0.5);
    
        			// We have to include padding otherwise our dimensions
        			// will be off
        			super.onMeasure(
        					MeasureSpec.makeMeasureSpec(w + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec
        			);
        			
        		} else {
        			// The image hasn't loaded yet, just stick to the original measurements for now
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        		
        	} else {
        		// Yeah we have a Drawable but we're not going to do anything with it
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		
        	}
        } else {
            // The image hasn't loaded yet, just stick to the original measurements for now
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	
        }
    }
}
