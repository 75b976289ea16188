package com.milerel.kclientlibv60;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import pelbero.util.StringHolder;
import pelbero.util.UiAction;

/**
 * Text label drawn inside a ButtonContainer. Per-layout values such as slots, fontSizes and
 * pageValues are indexed by form.layoutIndex, one entry per layout, two here.
 */
public class LabelField extends FormControl
{
    /**
     * Bit flags: 1 is multi-line, 2 ellipsizes at the end, and 4 justifies text on API 26 and
     * later only.
     */
    int textFlags = 0;
    /**
     * Per layout. A positive value makes applyLayout auto-size the text between it and the font
     * size (TextViewCompat); otherwise auto-sizing is off.
     */
    int[] pageValues = new int[]{0, 0};

    public AppCompatTextView textView = null;

    public LabelField()
    {
        controlKind = ControlKind.LABEL;
        controlFlags = 0;
        slots = new FieldSlot[2];
        slots[0] = new FieldSlot();
        slots[1] = new FieldSlot();
        extraText = "";
    }

    @Override
    public void setBorderStyle(BorderStyle borderStyle)
    {
        this.borderStyle = borderStyle;
        if (textView != null)
        {
            textView.invalidate();
            updatePadding();
        }
    }

    @Override
    public void setText(final String value)
    {
        // Stored even when no view exists, so createView can apply it later.
        text = value;

        if (textView != null)
        {
            CUtil.runOnHandler(true, form.uiHandler, new UiAction()
            {
                @Override
                public void run()
                {
                    CharSequence cs = textView.getText();
                    if (cs != null)
                    {
                        // Skips the update when the view already shows this text. String.equals is
                        // true only when the view's text is a String with the same characters.
                        if (!value.equals(cs))
                        {
                            textView.setText(value);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void setEnabled(boolean value)
    {
        enabled = value;
        if (textView != null)
        {
            textView.setEnabled(value);
        }
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void setAlignment(Alignment alignment)
    {
        this.alignment = alignment;

        if (textView != null)
        {
            // An alignment not listed here keeps the previous gravity.
            if (alignment == Alignment.TOP_LEFT)
            {
                textView.setGravity(Gravity.LEFT | Gravity.TOP);

            }
            else if (alignment == Alignment.TOP_CENTER)
            {
                textView.setGravity(Gravity.CENTER | Gravity.TOP);

            }
            else if (alignment == Alignment.TOP_RIGHT)
            {
                textView.setGravity(Gravity.RIGHT | Gravity.TOP);

            }
            else if (alignment == Alignment.CENTER_LEFT)
            {
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            }
            else if (alignment == Alignment.CENTER)
            {
                textView.setGravity(Gravity.CENTER);

            }
            else if (alignment == Alignment.CENTER_RIGHT)
            {
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            }
            else if (alignment == Alignment.BOTTOM_LEFT)
            {
                textView.setGravity(Gravity.LEFT | Gravity.BOTTOM);

            }
            else if (alignment == Alignment.BOTTOM_CENTER)
            {
                textView.setGravity(Gravity.CENTER | Gravity.BOTTOM);

            }
            else if (alignment == Alignment.BOTTOM_RIGHT)
            {
                textView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
            }
        }
    }

    @Override
    public void setTextColor(String newColor)
    {
        this.textColor = newColor;
        if (textView != null)
        {
            textView.setTextColor(CUtil.parseColor(this.textColor, form.theme));
        }
    }

    @Override
    public void setDisplayText(String s)
    {
        displayText = s;
        setText(s);
    }

    @Override
    public void applyLayout()
    {
        if (textView != null)
        {
            CUtil.applyFont(form, textView, fontName, fontSizes[form.layoutIndex],
                        fontStyle, form.theme);

            // Errors from the font-size calls are ignored so that the line count below is still
            // updated.
            try
            {
                if (pageValues[form.layoutIndex] > 0)
                {
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, form.scaleFontSize(pageValues[form.layoutIndex]),
                                    form.scaleFontSize(fontSizes[form.layoutIndex]), 1, 0);
                }
                else
                {
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, 0);
                }
            }
            catch (Exception e)
            {
            }

            // The line count depends on the line height of the font just applied, so it must
            // follow applyFont.
            updateLineCount();
        }
    }

    void updatePadding()
    {
        if (textView != null)
        {
            // Font padding is off for every border style. Standard and custom borders get 3,2,1,1
            // px padding and any other style gets none.
            textView.setIncludeFontPadding(false);
            if (borderStyle == BorderStyle.STANDARD)
            {
                textView.setPadding(3, 2, 1, 1);
            }
            else if (borderStyle == BorderStyle.CUSTOM)
            {
                textView.setPadding(3, 2, 1, 1);
            }
            else
            {
                textView.setPadding(0, 0, 0, 0);
            }
            updateLineCount();
        }
    }

    @Override
    public void parseOptions(String options)
    {
        // Both flags are reset first, so parsing again drops earlier options. Only X1 (click) and
        // X18 (long click) are recognised, case-insensitively.
        hasClickOption = false;
        hasLongClickOption = false;

        if (!options.equals(""))
        {
            CMyToken tokenizer = new CMyToken(options, CDadosCarregados.separator);
            while (tokenizer.HasTokens())
            {
                String optName = tokenizer.GetNextToken();

                if (optName.equalsIgnoreCase("X1"))
                {
                    hasClickOption = true;
                }
                else if (optName.equalsIgnoreCase("X18"))
                {
                    hasLongClickOption = true;
                }
            }
        }
    }

    public void setTextFlags(int flags)
    {
        textFlags = flags;

        if (textView != null)
        {
            // Starts unlimited, and updateLineCount below then narrows it to what fits the height.
            if ((textFlags & 1) == 1)
                textView.setLines(Integer.MAX_VALUE);
            else
                textView.setLines(1);

            if ((textFlags & 2) == 2)
                textView.setEllipsize(TextUtils.TruncateAt.END);
            else
                textView.setEllipsize(null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                if ((textFlags & 4) == 4)
                    textView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                else
                    textView.setJustificationMode(Layout.JUSTIFICATION_MODE_NONE);
            }
            updateLineCount();
        }
    }

    /**
     * For multi-line labels, sets as many lines as fit the layout height, at least 1. For example,
     * height 100 with line height 30 gives 3 lines, and height 20 gives 0, so 1 line.
     */
    void updateLineCount()
    {
        if (textView != null)
        {
            if ((textFlags & 1) == 1)
            {
                int height = textView.getLineHeight();
                // Guard against division by zero
                if (height == 0)
                {
                    height = 1;
                }
                int lines = textView.getLayoutParams().height / height;
                if (lines > 0)
                {
                    textView.setLines(lines);
                }
                else
                {
                    textView.setLines(1);
                }
            }
        }
    }

    /**
     * Builds a new view, or reuses the text view inside prevContainer. Only a new container is
     * inserted into parent at insertAt. Any existing view is destroyed first.
     */
    @Override
    public boolean createView(AbsoluteLayout parent, int insertAt, Context context, View prevContainer)
    {
        if (textView != null)
        {
            destroyView();
        }

        if (prevContainer == null)
        {
            container = new ButtonContainer(this, true);

            textView = new AppCompatTextView(form);
            container.addView(textView);
        }
        else
        {
            container = (ButtonContainer) prevContainer;
            // The reused container's first child must be the label's text view.
            textView = (AppCompatTextView) container.getChildAt(0);
        }

        // set things up
        textView.setClickable(true);
        initView();

        // Applied after initView and before layoutView, which recomputes the line count from the
        // final height.
        setTextFlags(textFlags);
        setText(text);

        if (prevContainer == null)
        {
            setInsertIndex(insertAt);
            parent.addView(getContainer(), insertAt);
        }

        layoutView();

        // Without any click option the label is made non-clickable while a click target is set.
        if ((!hasClickOption && !hasLongClickOption && !hasClickHandler && !hasLongClickHandler))
        {
            if (definition.clickTarget != null)
            {
                textView.setClickable(false);
            }
        }

        if (hasClickOption || hasClickHandler)
        {
            if (textView != null)
            {
                textView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Clicks are ignored while the form blocks input. A long click still
                        // returns true, so it is consumed either way.
                        if (!form.inputBlocked)
                        {
                            LabelField.this.onClicked();
                        }
                    }
                });
            }
        }

        if (hasLongClickOption || hasLongClickHandler)
        {
            if (textView != null)
            {
                textView.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View view)
                    {
                        if (!form.inputBlocked)
                        {
                            form.setSelectedControl(LabelField.this);
                            LabelField.this.onLongClicked();
                        }
                        return true;
                    }
                });
            }
        }

        return true;
    }

    @Override
    public boolean destroyView()
    {
        if (textView != null)
        {
            // Listeners are cleared under the same conditions that set them.
            textView.setOnTouchListener(null);
            if (hasClickOption || hasClickHandler)
            {
                textView.setOnClickListener(null);
            }
            if (hasLongClickOption || hasLongClickHandler)
            {
                textView.setOnLongClickListener(null);
            }
        }

        container = null;
        textView = null;

        return true;
    }


    @Override
    public String getText()
    {
        if (textView == null)
        {
            return text;
        }

        final StringHolder holder = new StringHolder("");
        CUtil.runOnHandler(true, form.uiHandler, new UiAction()
        {
            @Override
            public void run()
            {
                holder.value = textView.getText().toString();
            }
        });

        return holder.value;
    }

    @Override
    public int getType()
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
        return getText();
    }

    @Override
    public void layoutView()
    {
        if (textView != null)
        {
            applyLayout();
            // The second argument gives the axis: 1 for X and width, 2 for Y and height.
            container.setBounds(form.scaleCoordinate(slots[form.layoutIndex].getX(), 1),
                                    form.scaleCoordinate(slots[form.layoutIndex].getY(), 2),
                                    form.scaleCoordinate(slots[form.layoutIndex].getWidth(), 1),
                                    form.scaleCoordinate(slots[form.layoutIndex].getHeight(), 2));

            updatePadding();
        }
    }

    @Override
    public void setBackgroundColor(String newColor)
    {
        this.backgroundColor = newColor;
        if (textView != null)
        {
            textView.setBackgroundColor(CUtil.parseColor(this.backgroundColor, form.theme));
        }
    }
}
