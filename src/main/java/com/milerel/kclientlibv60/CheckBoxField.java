/*
 * Wraps an Android compound button as a form field shown as a plain or image check box, a toggle
 * button or a switch, chosen by style when createView builds or reattaches the view. Settings such
 * as caption, colors, value, images and offsets are stored in fields first and pushed to the
 * widget only while checkBox is non-null, so setters work before or after the view exists.
 * updateLayout sizes the container from the slot for form.page and then lays out images using
 * offsets prepared by setOffsets. Checked changes are copied into numbered variables through
 * notifyChanged and, unless suppressed, raised as the script events enabled by parseEvents.
 */
package com.milerel.kclientlibv60;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.ToggleButton;

import java.util.concurrent.atomic.AtomicBoolean;

import pelbero.util.StringHolder;
import pelbero.util.UiAction;

public class CheckBoxField extends FormControl
{
	/**
	 * Shared by every instance and built once by applyColors; each toggle gets a mutated copy of
	 * checkedBackground, so one button's state changes stay out of another's drawable.
	 */
	private static ColorStateList textColors = null;
	private static StateListDrawable checkedBackground = null;
	/**
	 * All four start true, so until parseEvents runs createView installs both the focus and the
	 * checked listeners; each flag gates one script event.
	 */
	boolean hasFocusScript = true, hasBlurScript = true, hasCheckScript = true, hasUncheckScript = true;
	boolean useImages = false;
    /**
     * Set by configureImages, where a bare name is looked up in the data folder.
     */
    String onImagePath = "", offImagePath = ""; 
    boolean insetImages = false;
    /**
     * Values 3 and 4 keep the image aspect ratio in the inset layout; value 1 with inset images
     * anchors the bitmaps top-left, and other values fill.
     */
    int imageScaleType = 3;
    boolean imageOnRight = false;
    
    /**
     * Each offset array is read as array[form.page]; setOffsets fills index 0 directly and index 1
     * according to the layout mode.
     */
    int[] leftOffsets = new int[2];
    int[] topOffsets = new int[2];
    int[] rightOffsets = new int[2];
    int[] bottomOffsets = new int[2];
    int[] gapOffsets = new int[2];
    int[] paddingTopOffsets = new int[2];
    int[] paddingLeftOffsets = new int[2];
    int[] paddingBottomOffsets = new int[2];
    
	/**
	 * Set around programmatic setChecked calls so the checked listener still publishes the value
	 * but raises no check or uncheck script.
	 */
	AtomicBoolean suppressListener = new AtomicBoolean(false);
	/**
	 * Installs the checked listener even when no check script exists, so user changes still reach
	 * notifyChanged.
	 */
	public boolean forceCheckListener = false;
	
	public CompoundButton checkBox = null;
	
	Style style = Style.NORMAL;
	
	public enum Style
	{
		UNDEFINED, NORMAL, TOGGLE, SWITCH
	}
	
	LinearLayout switchContainer = null;

	/**
	 * Labels given to ToggleButton and Switch in createView; the caption is not shown in those
	 * styles.
	 */
	String offText = "Off", onText = "On";
	
    // Constructor

    public CheckBoxField()
    {
        // Two slots, one per page index, matching the two-entry offset arrays.
        kind = ControlKind.CHECKBOX;
        index = 0;
        slots = new FieldSlot[2];
        slots[0] = new FieldSlot();
        slots[1] = new FieldSlot();
        tag = "";
    }

    /**
     * Valid only for the TOGGLE style because it casts checkBox to ToggleButton; createView calls
     * it right after creating one. Checked toggles get white text on a blue fill, unchecked ones
     * black text on grey.
     */
    private void applyColors()
    {
		if(textColors == null)
		{
			int[][] states = 
			{
				new int[]{android.R.attr.state_checked},
				new int[]{-android.R.attr.state_checked}
			};
			
			int[] colors = 
			{
				Color.WHITE,
				Color.BLACK
			};
			
			textColors = new ColorStateList(states, colors);
		}
		
		if(checkedBackground == null)
		{
			checkedBackground = new StateListDrawable();
			
			checkedBackground.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(Color.argb(255, 0, 120, 212)));
			
			checkedBackground.addState(new int[]{-android.R.attr.state_checked}, new ColorDrawable(Color.argb(255, 204, 204, 204)));
		}
		
		if(checkBox != null)
		{
			((ToggleButton)checkBox).setTextColor(textColors);
			((ToggleButton)checkBox).setBackground(checkedBackground.getConstantState().newDrawable().mutate());			
		}
    }


    @Override

    public void setHost(final BorderStyle host)
    {
        this.borderStyle = host;
    }


    @Override

    public void setCaption(final String text)
    {
        caption = text;		// always do this even if control not yet instantiated
        // update the control if instantiated:
        if(checkBox != null)
		{
            CUtil.runOnUi(true, form.handler, new UiAction()
			{
                @Override
                public void run()
                {
					// does nothing in a Toggle or Switch button
					if(style != Style.TOGGLE && style != Style.SWITCH)
					{
						checkBox.setText(text);
					}
                }
            });
        }
    }


	@Override

    public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		// update the control if instantiated:
        if(checkBox != null)
		{
            checkBox.setEnabled(enabled);
			refresher.refresh();
        }
	}


    @Override

    public void requestFocus()
	{
		if(checkBox != null)
		{
			checkBox.requestFocus();
		}
	}


    @Override

    public void setAlignment(final Alignment alignment)
	{
		this.alignment = alignment;
		
		if(checkBox != null)
		{
			// does nothing in a Toggle or Switch button
			if(style != Style.TOGGLE && style != Style.SWITCH)
			{
				// Only three horizontal positions are used, all vertically centred; for example
				// TOP_RIGHT and BOTTOM_RIGHT both map to RIGHT|CENTER_VERTICAL. applyImages
				// applies all nine for inset images.
				if(alignment == Alignment.CENTER || alignment == Alignment.TOP_CENTER || alignment == Alignment.BOTTOM_CENTER)
				{
					checkBox.setGravity(Gravity.CENTER);
				}
				else if(alignment == Alignment.CENTER_RIGHT || alignment == Alignment.TOP_RIGHT || alignment == Alignment.BOTTOM_RIGHT)
				{
					checkBox.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				}
				else
				{
					checkBox.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				}
			}
		}
    }


    @Override

    public void setForeColor(final String colorName)
	{
		this.foreColor = colorName;
		
		// Toggles are skipped because applyColors already gave them a text color list that follows
		// the checked state.
		if(checkBox != null && style != Style.TOGGLE)
		{
			checkBox.setTextColor(CUtil.getTextColor(colorName, form.baseDir));
		}
    }


    @Override

    public void setValue(final String value)
    {
		// The raw string is kept, so while no view exists getValue and notifyChanged publish it as
		// given rather than as 0 or 1.
		this.value = value;

		final String upValue = value.toUpperCase().replace(" ", "");
        boolean b;
        // Parsing ignores case and spaces: " 0.0 " is numeric and gives unchecked; "yes" is
        // non-numeric and not FALSE, NO or empty, so it gives checked; "No" becomes NO and gives
        // unchecked.
        if(CUtil.isNumber(upValue, upValue.length()))
        {
            b = (CUtil.StringToDouble(upValue) != 0.0);
        }
        else
        {
            b = !(upValue.equals("") || upValue.equals("FALSE") || upValue.equals("NO"));
        }

		// update the control if instantiated:
		if(checkBox != null)
		{
			final boolean state = b;
			CUtil.runOnUi(true, form.handler, new UiAction()
			{
				@Override
				public void run()
				{
					// The flag stops the resulting onCheckedChanged from raising X8 or X9; if the
					// state doesn't actually change, Android fires no callback and the flag is
					// simply cleared here.
					suppressListener.set(true);
					checkBox.setChecked(state);
					suppressListener.set(false);
				}
			});
		}

		notifyChanged(false);
    }

	
	@Override
	
	public void applyFont()
	{
		if(checkBox != null)
		{
			CUtil.applyFont(form, checkBox, fontName, fontSizes[form.page], fontStyle, form.baseDir);

			// A switch needs a separate typeface call for its thumb text; fontStyle codes 1, 4, 5
			// and 6 turn on bold and 3, 4, 6 and 7 italic, so code 4 yields BOLD|ITALIC and code 2
			// neither.
			if(style == Style.SWITCH)
			{
				boolean bold = false;
				
				if(fontStyle == 1 ||
				   fontStyle == 4 ||
				   fontStyle == 5 ||
				   fontStyle == 6)
				{
					bold = true;
				}
				
				boolean italic = false;
				
				if(fontStyle == 3 ||
				   fontStyle == 4 ||
				   fontStyle == 6 ||
				   fontStyle == 7)
				{
					italic = true;
				}
				
				int fontStyleIndex = (bold? Typeface.BOLD : 0) | (italic? Typeface.ITALIC : 0);
				
				Typeface typeface = CUtil.getTypeface(fontName, fontStyle, form.baseDir);
				((Switch)checkBox).setSwitchTypeface(typeface, fontStyleIndex);
			}
		}
    }


	@Override

    public void onVisibilityChange(boolean visible)
    {
		super.onVisibilityChange(visible);

        // Refresh only once a container exists, since visibility can change before createView.
        if (getContainer() != null)
        {
            refresher.refresh();
        }
    }
	
	
	/**
	 * Needs form to be set, because paths are resolved against form.baseDir. Example: "on.png" has
	 * no slash or backslash, so it becomes the data folder, a backslash and on.png, passed through
	 * fixPath before lookup; a path containing a separator is resolved as given.
	 */
	public void configureImages(boolean useImages, String onImagePath, String offImagePath, boolean imageOnRight)
	{
        this.useImages = useImages;

        // a bare file name is looked up in the data folder
        if(onImagePath.indexOf('/') < 0 && onImagePath.indexOf('\\') < 0)
        {
            onImagePath = CUtil.fixPath(CDadosCarregados.dataFolder + "\\" + onImagePath);
        }
        this.onImagePath = ResourceLookup.resolve(onImagePath, form.baseDir);

        if(offImagePath.indexOf('/') < 0 && offImagePath.indexOf('\\') < 0)
        {
            offImagePath = CUtil.fixPath(CDadosCarregados.dataFolder + "\\" + offImagePath);
        }
        this.offImagePath = ResourceLookup.resolve(offImagePath, form.baseDir);

        // without both image paths, fall back to the plain check box:
        if(this.offImagePath.equals("") || this.onImagePath.equals(""))
        {
            this.useImages = false;
        }

		// Used only outside inset mode, where it picks the left or right compound drawable slot.
		this.imageOnRight = imageOnRight;
	}
	

	@Override
	public void parseEvents(String inputEvents)
	{
		// Every flag is cleared first, so an event list without a code switches that listener off;
		// matching ignores case and unknown tokens are skipped.
		hasFocusScript = false;
		hasBlurScript = false;
		hasCheckScript = false;
		hasUncheckScript = false;
		
		CMyToken token = new CMyToken(inputEvents, CDadosCarregados.tokenSeparator);
		
		while(token.HasTokens())
		{
			String event = token.GetNextToken();

			if(event.equalsIgnoreCase("X2"))
			{
				hasFocusScript = true;
			}
			
			else if(event.equalsIgnoreCase("X3"))
			{
				hasBlurScript = true;
			}
			
			else if(event.equalsIgnoreCase("X8"))
			{
				hasCheckScript = true;
			}
			
			else if(event.equalsIgnoreCase("X9"))
			{
				hasUncheckScript = true;
			}
			
			
		}
	}

	
	void setOffsets(boolean insetImages, 
		int onLeft, 
		int onTop, 
		int onRight, 
		int onBottom, 
		int onGap, 
		int onPaddingTop, 
		int onPaddingLeft, 
		int onPaddingBottom,
		int offLeft, 
		int offTop, 
		int offRight, 
		int offBottom, 
		int offGap, 
		int offPaddingTop, 
		int offPaddingLeft, 
		int offPaddingBottom)
	{
		// Decides, in createView and applyImages, whether images are placed by these offsets or
		// fill the button's height.
		this.insetImages = insetImages;
		
		// Index 0 always takes the first set unscaled.
		leftOffsets[0] = onLeft;
		topOffsets[0] = onTop;
		rightOffsets[0] = onRight;
		bottomOffsets[0] = onBottom;
		gapOffsets[0] = onGap;
		paddingTopOffsets[0] = onPaddingTop;
		paddingLeftOffsets[0] = onPaddingLeft;
		paddingBottomOffsets[0] = onPaddingBottom;
		
		// layout modes 1 and 2 scale the first set, mode 3 takes the second set, any other mode repeats the first set
		if(CDadosCarregados.layoutMode == 1 || CDadosCarregados.layoutMode == 2)
		{
			// scaleX is used for horizontal values and scaleY for vertical ones.
			leftOffsets[1] = form.scaleX(onLeft);
			topOffsets[1] = form.scaleY(onTop);
			rightOffsets[1] = form.scaleX(onRight);
			bottomOffsets[1] = form.scaleY(onBottom);
			gapOffsets[1] = form.scaleX(onGap);
			paddingTopOffsets[1] = form.scaleY(onPaddingTop);
			paddingLeftOffsets[1] = form.scaleX(onPaddingLeft);
			paddingBottomOffsets[1] = form.scaleY(onPaddingBottom);
		}
		else if(CDadosCarregados.layoutMode == 3)
		{
			leftOffsets[1] = offLeft;
			topOffsets[1] = offTop;
			rightOffsets[1] = offRight;
			bottomOffsets[1] = offBottom;
			gapOffsets[1] = offGap;
			paddingTopOffsets[1] = offPaddingTop;
			paddingLeftOffsets[1] = offPaddingLeft;
			paddingBottomOffsets[1] = offPaddingBottom;
		}
		else
		{
			leftOffsets[1] = onLeft;
			topOffsets[1] = onTop;
			rightOffsets[1] = onRight;
			bottomOffsets[1] = onBottom;
			gapOffsets[1] = onGap;
			paddingTopOffsets[1] = onPaddingTop;
			paddingLeftOffsets[1] = onPaddingLeft;
			paddingBottomOffsets[1] = onPaddingBottom;
		}
	}
	
	
	/**
	 * Runs from updateLayout after the container is sized, using the slot and offsets for
	 * form.page; it sets padding first, then sizes or rebuilds the state drawable of an image
	 * check box.
	 */
	void applyImages()
	{
		if(checkBox == null)
		{
			return;
		}
		
		// bw and bh are the button size in screen units; the second argument of scale is 1 for
		// horizontal values and 2 for vertical ones throughout.
		int bw = form.scale(slots[form.page].getWidth(), 1);
		int bh = form.scale(slots[form.page].getHeight(), 2);
		
		if(insetImages)
		{
			// With these paddings the text area is exactly pl wide from the left edge, and pt
			// minus the scaled top padding tall.
			int pl = form.scale(paddingLeftOffsets[form.page] + gapOffsets[form.page], 1);
			int pt = form.scale(paddingTopOffsets[form.page] + paddingBottomOffsets[form.page], 2);
			
			checkBox.setPadding(0, form.scale(paddingTopOffsets[form.page], 2), bw - pl, bh - pt);
		}
		else
		{
			checkBox.setPadding(0, 0, 0, 0);
		}
		
		if(useImages)
		{
			final ImageCheckBox button = (ImageCheckBox)checkBox;
			Drawable states = button.stateImages;

			// No state drawable was built in createView, so there is nothing to size.
			if(states == null)
			{
				return;
			}

			if(insetImages)
			{
				// going to compute the drawn width and height of the image by squeezing the button dimensions by the supplied offsets
				int offsetLeft = form.scale(leftOffsets[form.page], 1);
				int offsetTop = form.scale(topOffsets[form.page], 2);
				int offsetRight = form.scale(rightOffsets[form.page], 1);
				int offsetBottom = form.scale(bottomOffsets[form.page], 2);

				// scale types 3 and 4 keep the image's aspect ratio and center it in the remaining space
				if(imageScaleType == 3 || imageScaleType == 4)
				{
					// The right offset acts as the target width and the bottom offset as the
					// target height. Example: right 100, bottom 50 and aspect 1.0 give width 50,
					// so left grows by 25 and width becomes 50; aspect 4.0 gives width 200, so
					// height becomes 50*100/200 = 25 and top grows by 12.
					int width = (int)(offsetBottom*button.uncheckedAspect);
					if(width < offsetRight)
					{
						offsetLeft += (offsetRight - width)/2;
						offsetRight = width;
					}
					else if(width > offsetRight)
					{
						int scaledHeight = (int)(offsetBottom*(offsetRight/(double)width));
						offsetTop += (offsetBottom - scaledHeight)/2;
						offsetBottom = scaledHeight;
					}
				}

				// The insets are the left and top offsets, plus whatever remains of bw and bh
				// beyond the drawn box on the right and bottom.
				int width = offsetLeft + offsetRight;
				int height = offsetTop + offsetBottom;

				// The unchecked image, fitted with uncheckedAspect, is registered below under the
				// unchecked state.
				InsetDrawable drawableOn = new InsetDrawable(button.uncheckedImage, offsetLeft, offsetTop, bw - width, bh - height);

				// going to compute the drawn width and height of the image by squeezing the button dimensions by the supplied offsets
				offsetLeft = form.scale(leftOffsets[form.page], 1);
				offsetTop = form.scale(topOffsets[form.page], 2);
				offsetRight = form.scale(rightOffsets[form.page], 1);
				offsetBottom = form.scale(bottomOffsets[form.page], 2);

				// Same fit as above, repeated for the checked image with its own aspect ratio.
				if(imageScaleType == 3 || imageScaleType == 4)
				{
					int oWidth = (int)(offsetBottom*button.checkedAspect);
					if(oWidth < offsetRight)
					{
						offsetLeft += (offsetRight - oWidth)/2;
						offsetRight = oWidth;
					}
					else if(oWidth > offsetRight)
					{
						int scaledHeight = (int)(offsetBottom*(offsetRight/(double)oWidth));
						offsetTop += (offsetBottom - scaledHeight)/2;
						offsetBottom = scaledHeight;
					}
				}

				int oWidth = offsetLeft + offsetRight;
				int oHeight = offsetTop + offsetBottom;

				InsetDrawable drawableOff = new InsetDrawable(button.checkedImage, offsetLeft, offsetTop, bw - oWidth, bh - oHeight);


				// A fresh list replaces the one from createView on every layout pass; the
				// checkedState and uncheckedState arrays are set there only for inset images,
				// which is the only case that reaches this line.
				button.stateImages = new StateListDrawable();

				button.stateImages.addState(button.checkedState, drawableOff);
				button.stateImages.addState(button.uncheckedState, drawableOn);

				// this takes care of vertical alignment
				int yFactor = (checkBox.getPaddingTop() - checkBox.getPaddingBottom())/2;

				// Example: top padding 10 and bottom padding 30 give yFactor -10, so the bounds
				// run from 10 to bh + 10.
				button.stateImages.setBounds(0, -yFactor, bw, bh - yFactor);
				checkBox.setCompoundDrawablePadding(-width);
				// This value replaces the one just set: the drawable is bw wide, so padding of gap
				// minus bw starts the text at the scaled gap from the left edge, given zero left
				// padding.
				checkBox.setCompoundDrawablePadding(form.scale(gapOffsets[form.page], 1) - bw);

				// Only the left slot is used here, so imageOnRight has no effect for inset images.
				checkBox.setCompoundDrawables(button.stateImages, null, null, null);

				// Unlike setAlignment, inset mode keeps the vertical part of all nine alignments.
				if(alignment == Alignment.TOP_LEFT)
				{
					checkBox.setGravity(Gravity.TOP|Gravity.LEFT);
				}
				else if(alignment == Alignment.TOP_CENTER)
				{
					checkBox.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
				}
				else if(alignment == Alignment.TOP_RIGHT)
				{
					checkBox.setGravity(Gravity.TOP|Gravity.RIGHT);
				}
				else if(alignment == Alignment.CENTER_LEFT)
				{
					checkBox.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				}
				else if(alignment == Alignment.CENTER)
				{
					checkBox.setGravity(Gravity.CENTER);
				}
				else if(alignment == Alignment.CENTER_RIGHT)
				{
					checkBox.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				}
				else if(alignment == Alignment.BOTTOM_LEFT)
				{
					checkBox.setGravity(Gravity.BOTTOM|Gravity.LEFT);
				}
				else if(alignment == Alignment.BOTTOM_CENTER)
				{
					checkBox.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
				}
				else if(alignment == Alignment.BOTTOM_RIGHT)
				{
					checkBox.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
				}
			}
			else
			{
				// image fills the button's height, keeping its aspect ratio
				int width = (int)(form.scale(slots[form.page].getHeight(), 2)*button.checkedAspect);
				states.setBounds(0, 0, width, form.scale(slots[form.page].getHeight(), 2));

				if(alignment == Alignment.CENTER || alignment == Alignment.TOP_CENTER || alignment == Alignment.BOTTOM_CENTER)
				{
					checkBox.setGravity(Gravity.CENTER);
				}
				else if(alignment == Alignment.CENTER_RIGHT || alignment == Alignment.TOP_RIGHT || alignment == Alignment.BOTTOM_RIGHT)
				{
					checkBox.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				}
				else
				{
					checkBox.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				}

				if(!imageOnRight)
				{
					checkBox.setCompoundDrawables(states, null, null, null);
				}
				else
				{
					checkBox.setCompoundDrawables(null, null, states, null);
				}
			}
		}
	}
	
	/**
	 * Read by createView and applyImages, so set it before createView to affect image loading.
	 */
	public void setImageScaleType(int type)
	{
		imageScaleType = type;
	}


	/**
	 * Builds a new widget when view is null, otherwise rewires to the given container. Any
	 * previous widget is torn down first so its listeners are detached.
	 */
	@Override
	public boolean createView(AbsoluteLayout aLay, int index, Context context, View view)
	{
        if(checkBox != null)
		{
            destroyView();
        }

		if(view == null)
		{
			container = new ButtonContainer(this, true);
			
			if(style == Style.TOGGLE)
			{
				checkBox = new ToggleButton(context);
				
				((ToggleButton) checkBox).setTextOn(onText);
				((ToggleButton) checkBox).setTextOff(offText);
				
				((ToggleButton)checkBox).setAllCaps(false);
				
				applyColors();
			}
			else if(style == Style.SWITCH)
			{
				checkBox = new Switch(context);
				
				((Switch)checkBox).setTextOn(onText);
				((Switch)checkBox).setTextOff(offText);

				// The switch sits in its own LinearLayout, which setBackColor colors instead of
				// the switch.
				switchContainer = new LinearLayout(context);
				switchContainer.addView(checkBox);
			}
			else
			{
				ImageCheckBox b = new ImageCheckBox(context);
				checkBox = b;
				
				if(useImages)
				{
					// Any failure while loading or measuring the bitmaps, such as a file that
					// yields no bitmap, is caught and turns images off.
					try
					{
						b.checkedImage = new BitmapDrawable(onImagePath);

						// inset images with scale type 1 are anchored top-left, otherwise they fill the button
						if(imageScaleType == 1 && insetImages)
						{
							b.checkedImage.setGravity(Gravity.TOP|Gravity.LEFT);
						}
						else
						{
							b.checkedImage.setGravity(Gravity.FILL);
						}

						b.uncheckedImage = new BitmapDrawable(offImagePath);

						// inset images with scale type 1 are anchored top-left, otherwise they fill the button
						if(imageScaleType == 1 && insetImages)
						{
							b.uncheckedImage.setGravity(Gravity.TOP|Gravity.LEFT);
						}
						else
						{
							b.uncheckedImage.setGravity(Gravity.FILL);
						}

						if(b.uncheckedImage == null || b.checkedImage == null)
						{
							useImages = false;
						}
						else
						{
							b.stateImages = new StateListDrawable();

							// Only inset mode records the state arrays that applyImages needs to
							// rebuild the list.
							if(insetImages)
							{
								InsetDrawable drawableOn = new InsetDrawable(b.checkedImage, 0);
								InsetDrawable drawableOff = new InsetDrawable(b.uncheckedImage, 0);
								b.checkedState = new int[]{android.R.attr.state_checked};
								b.uncheckedState = new int[]{-android.R.attr.state_checked};

								b.stateImages.addState(b.checkedState, drawableOn);
								b.stateImages.addState(b.uncheckedState, drawableOff);
							}
							else
							{
								b.stateImages.addState(new int[]{android.R.attr.state_checked}, b.checkedImage);
								b.stateImages.addState(new int[]{-android.R.attr.state_checked}, b.uncheckedImage);
							}

							// A zero-height bitmap leaves the aspect field unchanged rather than
							// dividing by zero.
							if(b.uncheckedImage.getBitmap().getHeight() != 0)
							{
								b.uncheckedAspect = b.uncheckedImage.getBitmap().getWidth()/(double)b.uncheckedImage.getBitmap().getHeight();
							}

							if(b.checkedImage.getBitmap().getHeight() != 0)
							{
								b.checkedAspect = b.checkedImage.getBitmap().getWidth()/(double)b.checkedImage.getBitmap().getHeight();
							}
						}
					}
					catch(Exception ex)
					{
						useImages = false;
					}
				}
				
				if(useImages)
				{
					if (checkBox != null)
					{
						// Removes the standard check mark so only the state images show.
						checkBox.setButtonDrawable(null);
					}
				}
			}
			
			if(style == Style.SWITCH)
			{
				container.addView(switchContainer);
			}
			else
			{
				container.addView(checkBox);
			}
		}
		else
		{
			// A reused container must have the layout a new one gets: the button as first child,
			// or for SWITCH a LinearLayout holding it.
			container = (ButtonContainer)view;
			
			if(style == Style.SWITCH)
			{
				switchContainer = (LinearLayout)container.getChildAt(0);
				checkBox = (CompoundButton)switchContainer.getChildAt(0);
			}
			else
			{
				checkBox = (CompoundButton)container.getChildAt(0);
			}
		}

        checkBox.setFocusable(true);

		// State, caption and value are pushed before any listener is attached, so this initial
		// setValue raises no script event.
		applyState();
        setCaption(caption);
        setValue(value);

        // consumes the press while the form's touch flag is set
        checkBox.setOnTouchListener(new View.OnTouchListener()
		{
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only ACTION_DOWN is consumed, and only while form.acceptTouch is true; every
                // other event goes on to the button's normal handling.
                return form.acceptTouch && event.getAction() == MotionEvent.ACTION_DOWN;
            }
        });

        // A reused view is already in the layout, so only a new container is positioned and added.
        if (view == null)
		{
            prepareLayout(index);
            aLay.addView(getContainer(), index);
        }

        // Sizes the container and lays out images for the current page.
        updateLayout();

		if(hasFocusScript || hasBlurScript)
		{
			checkBox.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					if(hasFocus && hasFocusScript)
					{
						// Focus gain raises X2 and loss raises X3, the same codes parseEvents
						// looks for.
						new EventNotifier(new Handler(), form).raiseEvent(form.screenName, fieldName, "X2");
					}

					if(!hasFocus && hasBlurScript)
					{
						new EventNotifier(new Handler(), form).raiseEvent(form.screenName, fieldName, "X3");
					}
				}
			});
		}
		
		if(hasCheckScript || hasUncheckScript || forceCheckListener)
		{
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked)
				{
					// Runs for every change, suppressed or not, so the variables track the box
					// even when setValue or setIntValue moved it.
					notifyChanged(true);
					
					if(!suppressListener.get())
					{
						if(checked && hasCheckScript)
						{
							new EventNotifier(new Handler(), form).raiseEvent(form.screenName, fieldName, "X8");
						}

						if(!checked && hasUncheckScript)
						{
							new EventNotifier(new Handler(), form).raiseEvent(form.screenName, fieldName, "X9");
						}
					}
					else
					{
						// a programmatic change was suppressed; turn the flag off:
						suppressListener.set(false);
					}
				}
			});
		}

        return true;
    }


    /**
     * Any non-zero int checks the box; the stored value is the int's text, so 5 stores "5", while
     * getValue reports "1" once a view exists.
     */
    public void setIntValue(final int value)
    {
		this.value = CUtil.intToString(value);
		
		// update the control if instantiated:
		if(checkBox != null)
		{
			CUtil.runOnUi(true, form.handler, new UiAction()
			{
				@Override
				public void run()
				{
					suppressListener.set(true);
					checkBox.setChecked(value != 0);
					suppressListener.set(false);
				}
			});
		}

        notifyChanged(true);
    }
    
    
    
    /**
     * Publishes getValue to the variable numbered primaryId when it is in 0 to 999 and, with this
     * form, to secondaryId when it is in 0 to 99; ids outside those ranges, such as -1, publish
     * nothing.
     */
    void notifyChanged(boolean emit)
    {
        if (primaryId >= 0 && primaryId < 1000)
			CDadosCarregados.setVariable(null, null, primaryId, getValue(), true, false, form.baseDir);

        if (secondaryId >= 0 && secondaryId < 100)
			CDadosCarregados.setVariable(form, null, secondaryId, getValue(), true, false, form.baseDir);
    }

    @Override
    public boolean destroyView()
    {
        // The state is captured before checkBox is cleared, so later getValue calls return "0" or
        // "1" instead of whatever raw string was set.
        value = getValue();

		if((hasFocusScript || hasBlurScript) && checkBox != null)
		{
			checkBox.setOnFocusChangeListener(null);
		}
		
		if((hasCheckScript || hasUncheckScript || forceCheckListener) && checkBox != null)
		{
			checkBox.setOnCheckedChangeListener(null);
		}

        container = null;
        checkBox = null;

        return true;
    }


	@Override
	
	public String getText()
	{
		if(checkBox != null)
		{
			// The holder lets the UI action hand back the text; it is read right after runOnUi, so
			// the result depends on the action having run by then.
			final StringHolder text = new StringHolder("");

			CUtil.runOnUi(true, form.handler, new UiAction()
			{
				@Override
				public void run()
				{
					text.value = checkBox.getText().toString();
				}
			});

			return text.value;
		}
		
		return "";
    }

@Override
    public int getControlType()
    {
        return 0;
    }

 @Override
    public View getContainer()
    {
        return container;
    }

   @Override

    public String getValue()
    {
        // Without a widget the stored string is returned as is; with one, the answer is "1" when
        // checked and "0" otherwise.
        if (checkBox == null)
            return value;

		final StringHolder value = new StringHolder("");

		CUtil.runOnUi(true, form.handler, new UiAction()
		{
			@Override
			public void run()
			{
				if(!checkBox.isChecked())
				{
					value.value = "0";
				}
				else
				{
					value.value = "1";
				}
			}
		});

		return value.value;
    }


    @Override

    public void updateLayout()
    {
		if(checkBox == null)
        {
            return;
        }

        // Font first, then geometry from the slot for the current page, then images, which read
        // the same slot's size.
        applyFont();

        int page = form.page;
        container.setGeometry(form.scale(slots[page].getLeft(), 1), form.scale(slots[page].getTop(), 2),
                form.scale(slots[page].getWidth(), 1), form.scale(slots[page].getHeight(), 2));
		
		applyImages();
    }

    @Override

    public void setBackColor(final String colorName)
    {
        this.backColor = colorName;

        // update the control if instantiated:
        if (checkBox != null)
        {
            try
            {
				// Toggles keep the state background from applyColors, and a switch colors its
				// LinearLayout instead; an exception from the color lookup is swallowed, leaving
				// the old background.
				if(style != Style.TOGGLE)
				{
					if(style == Style.SWITCH)
					{
						switchContainer.setBackgroundColor(CUtil.getBackgroundColor(backColor, form.baseDir));
					}
					else
					{
						checkBox.setBackgroundColor(CUtil.getBackgroundColor(colorName, form.baseDir));
					}
				}
            }
            catch (Exception ignored)
            {
            }
        }
    }
}
