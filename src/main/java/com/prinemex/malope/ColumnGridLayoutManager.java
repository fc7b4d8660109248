package com.prinemex.malope;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link android.support.v7.widget.GridLayoutManager} that, when enabled, adjusts its
 * span count so that the column width comes as close as possible to a reference
 * column width.
 */
public class ColumnGridLayoutManager extends android.support.v7.widget.GridLayoutManager {
	// Last span count set on this layout manager from outside; adjusted counts are not kept here
	protected int spanCount;
	
   /**
    * Weak so a detached RecyclerView is not kept alive by its layout manager; it is reset on
    * detach.
    */
   protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
   
   /**
    * Picks the span count, starting at the given one and trying up to eight more, whose
    * column width is closest to the reference width divided by the given span count.
    * If the view has not been laid out yet, the calculation is repeated after layout.
    * 
    * @param defaultSpanCount	the column count to start from
    * 
    * @return The preferred column count, which might differ from the default value
    */
   protected final int calculateSpanCount(int defaultSpanCount) {
   	final RecyclerView rv;
   	if ((rv = recyclerViewRef.get()) == null) {
   		return defaultSpanCount;
   	}
   	final int parentWidth = rv.getWidth();
   	
   	// Width is 0 before the first layout; the listener repeats the calculation once a size is
   	// known.
   	if (parentWidth == 0) {
         rv.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(rv));
         return defaultSpanCount;
   	}
   	final Context c = rv.getContext();
   	if (ScreenUtils.shouldAdjustColumns(c)) {
   		// defaultSpanCount must be above 0. For example, a reference width of 1080 and a default
   		// of 2 give a target of 540. With parentWidth 1600, 2 columns are 800 wide (off by 260), 3
   		// are 533 (off by 7) and 4 are 400 (off by 140), so the search stops and returns 3.
   		final int targetColWidth = ScreenUtils.getReferenceWidth(c) / defaultSpanCount;
   		
   		// Stop as soon as the deviation from the target starts growing again
   		int guessSpanCount = defaultSpanCount;
   		int bestWidthDiff = Integer.MAX_VALUE;
   		int oldGuessWidthDiff = Integer.MAX_VALUE;
   		// Tries defaultSpanCount up to defaultSpanCount + 8.
   		for (int i = 0; i < 9; i += 1) {
   			int candidateSpanCount = defaultSpanCount + i;
   			final int newColWidth = parentWidth / candidateSpanCount;
   			final int guessWidthDiff = Math.abs(newColWidth - targetColWidth);
   			if (guessWidthDiff < bestWidthDiff) {
   				guessSpanCount = candidateSpanCount;
   				bestWidthDiff = guessWidthDiff;
   			} else if (guessWidthDiff > oldGuessWidthDiff) {
   				break;
   			}
   			oldGuessWidthDiff = guessWidthDiff;
   		}
			return guessSpanCount;
   	} else {
			return defaultSpanCount;
   	}
   }
   
   @Override
   public void onAttachedToWindow(RecyclerView view) {
       super.onAttachedToWindow(view);
       recyclerViewRef = new WeakReference<>(view);
       super.setSpanCount(calculateSpanCount(spanCount));
   }

   @Override
   public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
       super.onDetachedFromWindow(view, recycler);
       recyclerViewRef = new WeakReference<>(null);
   }
	
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Kept because each recalculation starts from the last span count set from outside, not
		// from the constructor's value nor from an adjusted one.
		this.spanCount = spanCount;
	}

	// Recalculates the span count once the RecyclerView has been laid out
	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

       private RecyclerView recyclerView;

       public GlobalLayoutListener(RecyclerView recyclerView) {
           this.recyclerView = recyclerView;
       }

       @Override
       public final void onGlobalLayout() {
           final View view = recyclerView;
           // removeOnGlobalLayoutListener exists only from API 16. Removing the listener first
           // makes it run once.
           if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
               view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
           } else {
               view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
           }
           
           ColumnGridLayoutManager.super
               .setSpanCount(calculateSpanCount(spanCount));
       }
   }
}
