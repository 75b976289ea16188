package com.milerel.kclientlibv60;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import pelbero.util.StringHolder;
import pelbero.util.UiAction;

/**
 * Form control that wraps an Android Button inside a ButtonContainer. button stays null until
 * createView runs, so every setter stores its value in a field first and touches the view only if
 * it exists; createView then pushes the stored state onto the new view.
 */
public class ButtonField extends FormControl {
	public Button button;						//the button view of this control
	private StateListDrawable stateDrawable;	//for custom styles

	//constructor
	public ButtonField() {
  	    button=null;
  	    stateDrawable = null;
 		kind= ControlKind.BUTTON;
 		options="";
 		flags= 0;
         // One slot per form layout; updateLayout indexes this by form.layoutIndex, so that index
         // must be 0 or 1.
         slots= new FieldSlot[2];
         slots[0]=new FieldSlot();
         slots[1]=new FieldSlot();
	}


	//change the border style of the button
	@Override
	public void setStyle(final BorderStyle value) {
	 // Stored before the background is reapplied, because applyBackground picks the drawable from
	 // borderStyle.
	 borderStyle=value;
	 //force updating of the background of the button
	 applyBackground(this.backgroundPath);
	}


	//set the current text displayed in the button
	@Override
	public void setText(final String value) {
	  text=value;
	  if(button!=null) {
		  // Final copy for the UI action; it shadows the text field inside the action.
		  final String text=value;
		  UiAction action=new UiAction() {
		   @Override
		   public void run() {
		    CharSequence c=button.getText();
		    // If the button reports no text, nothing is set; equal text is not set again.
		    if (c==null) return;
		    if (!text.equals(c))
		    button.setText(text);
		   }
		  };
		  // getText reads its result right after the same kind of call returns.
		  CUtil.runOnUi(true,form.uiHandler, action);
	  }
	}

	//set the button enabled or disabled
	@Override
	public void setEnabled(final boolean value) {
	  enabled=value;
	  if(button!=null) button.setEnabled(value);
	}

	//force the button to take the focus
	@Override
	public void requestFocus() {
	  if(button!=null) button.requestFocus();
	}

	//set the alignment for the text (center, left, right)
	@Override
	public void setAlignment(final Alignment value) {
	  alignment=value;
	  if (button==null) return;
	  if (value==null) {button.setGravity(Gravity.CENTER|Gravity.CENTER_VERTICAL); return;}
	  // Top and bottom alignments are not kept vertically: every case centres vertically and keeps
	  // only left, right or centre.
	  switch(value) {
	   case CENTER_LEFT: button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL); break;
	   case TOP_LEFT   : button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL); break;
	   case CENTER_RIGHT: button.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); break;
	   case TOP_RIGHT: button.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); break;
	   case BOTTOM_RIGHT: button.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); break;
	   case BOTTOM_LEFT : button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL); break;
	    default: button.setGravity(Gravity.CENTER|Gravity.CENTER_VERTICAL); break;
	  }
	}


	//set the color of the text
	@Override
	public void setTextColor(final String value) {	  
	  //change the text color of the button
	  textColor=value;
	  if(button!=null) button.setTextColor(CUtil.parseColor(value,form.settings));
	}


	//set the current value of the button
	@Override
	public void setValue(final String value) {
	  this.value=value;
	  // Value and displayed text stay the same string; getValue reads the text back.
	  setText(value);
	}

	@Override
	public void applyFont() {
		//apply the font settings to the button
		if (button==null) return;
		// The font chosen depends on the current layout index.
		CUtil.applyFont(form,button,fontFace,fontFaces[form.layoutIndex],fontStyle,form.settings);
	}


	//parse the flags for this control
	@Override
	public void parseFlags(final String value) {
	  String s;
	  CMyToken t;
	  // Both flags are cleared first, so an empty string clears them, and so does a string without
	  // X1 or X18. Matching ignores case, and other tokens are ignored.
	  clickFlag=false;
	  longClickFlag=false;
	  if (value.equals("")) return;
	  t=new CMyToken(value,CDadosCarregados.tokenSeparator);
	  while (t.HasTokens()) {
	   s=t.GetNextToken();
	   if (s.equalsIgnoreCase("X1" )) {clickFlag=true;continue;}
	   if (s.equalsIgnoreCase("X18")) {longClickFlag=true;continue;}
	  }
	}


	//create the button view of this control
	@Override
	public boolean createView(AbsoluteLayout parentLayout, int tabIndex, Context context, View view) {
	  // Recreating the view first detaches the listeners of the previous one.
	  if (button!=null) releaseView();
	  if (view==null) {
		  container=new ButtonContainer(this,false);
		  // A new container and button are built only when no view is passed; a passed view must
		  // be a ButtonContainer whose first child is the Button.
		  button=new Button(form);
		  button.setAllCaps(false);
		  container.addView(button);
		  //consume touch events while the form's input is locked
		  button.setOnTouchListener(new View.OnTouchListener() {
		   public boolean onTouch(View v, MotionEvent ev) {
		    // Returning true consumes the touch while input is locked, so the button gets no press
		    // or click; false leaves normal handling.
		    return form.inputLocked;
		   }
		  });
	  } else {
		  container=(ButtonContainer)view;
		  button=(Button)container.getChildAt(0);
	  }
	  button.setIncludeFontPadding(false);
	  //make sure that the padding for the button is not too large
	  button.setPadding(
	   Math.min(button.getPaddingLeft(),3),
	   Math.min(button.getPaddingTop(),2),
	   Math.min(button.getPaddingRight(),2),
	   Math.min(button.getPaddingBottom(),2));
	  button.setFocusable(true);  //make it focusable and add various listeners as appropriate
	  applyProperties(); setText(text);
	  if (view==null) {
		  // Only a newly built view is added to the parent, at tabIndex; a passed view is not
		  // added again.
		  setTabIndex(tabIndex);
		  parentLayout.addView(getView(), tabIndex);
	  }
	  updateLayout();
	  if (clickFlag||clickEnabled) button.setOnClickListener(new View.OnClickListener() {
	   public void onClick(View v) {if (!form.inputLocked) fireClick();}
	  });
	  if (longClickFlag||longClickEnabled) button.setOnLongClickListener(new View.OnLongClickListener() {
	   public boolean onLongClick(View v) {
	    if (!form.inputLocked) {form.setActiveControl(ButtonField.this); fireLongClick();}
	    // The long press is consumed even while locked, so no click follows it.
	    return true;
	   }
	  });
	  return true;
	}

	//deallocate the view that was created for this control
	@Override
	public boolean releaseView() {
	  if (button!=null) {
		  button.setOnTouchListener(null);
		  // Listeners are cleared under the same conditions under which createView set them; the
		  // container is not removed from its parent here.
		  if (clickFlag||clickEnabled)
			  button.setOnClickListener(null);
		  if (longClickFlag||longClickEnabled) button.setOnLongClickListener(null);
	  }
	  container=null;
	  button=null;
	  return true;
	}



	@Override
	public String getText() {
	  // Without a view the stored text is returned; otherwise the live text is read on the UI
	  // thread.
	  if (button==null) return text;
	  final StringHolder holder=new StringHolder("");
	  UiAction action=new UiAction() {
	   @Override
	   public void run() {
	    holder.value=button.getText().toString();
	   }
	  };
	  CUtil.runOnUi(true,form.uiHandler, action);
	  return holder.value;
	}


	//return the view used to implement this control
	@Override
	public View getView() {return container;}

	//return the current value of this control
	@Override
	public String getValue() {return getText();}

	//return the type of value represented by this control
	@Override
	public int getValueType() {return 0;}


	//update the layout (coordinates and size) to match the current form layouts
	@Override
	public void updateLayout() {
	  if (button==null) return;
	  applyFont();
	  int p=form.layoutIndex;
	  // Left and width are scaled on axis 1, top and height on axis 2.
	  container.setBounds(form.scaleCoordinate(slots[p].getLeft(),1),form.scaleCoordinate(slots[p].getTop(),2),form.scaleCoordinate(slots[p].getWidth(),1),form.scaleCoordinate(slots[p].getHeight(),2));
	}

	//apply a background graphic to this control
	@Override
	public void applyBackground(String s) {
	  // Resolved even without a view, so a later createView or setStyle applies it.
	  backgroundPath=ResourceLookup.resolve(s,form.settings);
	  if (button==null) return;
	  //update the background of the button, keeping its current padding
	  int l,t,r,b;
	  l=button.getPaddingLeft(); t=button.getPaddingTop();
	  r=button.getPaddingRight(); b=button.getPaddingBottom();
	  if (CUtil.StringToInt(backgroundPath)==-1) { //transparent
	   if (borderStyle==BorderStyle.STANDARD)
	   button.setBackgroundDrawable(button.getResources().getDrawable(com.sysdev.SuitsIncv2.R.drawable.my_btn_transparent_small_border));
	   else if (borderStyle==BorderStyle.CUSTOM) {
	    // Built once and reused; only the pressed state has a drawable, a light grey, so the
	    // unpressed button draws nothing.
	    if (stateDrawable==null) {
	    	stateDrawable = new StateListDrawable();
			 ColorDrawable pressedDrawable = new ColorDrawable(0xFFCCCCCC);
			 stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
	    }
	    button.setBackgroundDrawable(stateDrawable);
	    button.getBackground().clearColorFilter();
	   } else
	    button.setBackgroundColor(0);
	  } else if (CUtil.StringToInt(backgroundPath)==-2) { //default
		  if (borderStyle==BorderStyle.STANDARD)
			  button.setBackgroundDrawable(button.getResources().getDrawable(com.sysdev.SuitsIncv2.R.drawable.my_btn_default_small_border));
		  else
			  button.setBackgroundDrawable(button.getResources().getDrawable(com.sysdev.SuitsIncv2.R.drawable.my_btn_default_small));
		  // The default drawable is tinted light grey by multiplying.
		  button.getBackground().setColorFilter(0xFFCCCCCC,PorterDuff.Mode.MULTIPLY);
	  } else { //color
		  if (borderStyle==BorderStyle.STANDARD)
		   button.setBackgroundDrawable(button.getResources().getDrawable(com.sysdev.SuitsIncv2.R.drawable.my_btn_default_small_border));
		  else
		   button.setBackgroundDrawable(button.getResources().getDrawable(com.sysdev.SuitsIncv2.R.drawable.my_btn_default_small));
		  // Colour mode uses the same drawables as default, tinted with the parsed colour.
		  button.getBackground().setColorFilter(CUtil.parseColor(backgroundPath,form.settings),PorterDuff.Mode.MULTIPLY);
	  }
	  button.setPadding(l,t,r,b);
	}

}
