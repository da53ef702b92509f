/*
 * Custom view that draws one line of text rotated 90 degrees counter-clockwise, so it reads bottom
 * to top. The constructor sets paint defaults and then applies the XML attributes. onMeasure sizes
 * the view from the text bounds with the axes swapped and caches the ascent. onDraw uses the
 * textBounds and mAscent from the last measure pass.
 */
package cz.raldaria.eventmobile.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import cz.raldaria.eventmobile.apetitpiknik.R;

public class VerticalLabelView extends View {
    public TextPaint mTextPaint;
    public String mText;
    public Rect textBounds = new Rect();
    /**
     * Font ascent from the last onMeasure; it is negative, because Paint reports it above the
     * baseline.
     */
    public int mAscent;

    public VerticalLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(15);
        mTextPaint.setColor(0xFF000000);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        setPadding(6, 6, 6, 6);

        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.VerticalLabelView);
        CharSequence s = a.getString(R.styleable.VerticalLabelView_text);
        if (s != null) {
            setText(s.toString());
        }
        setTextColor(
                a.getColor(R.styleable.VerticalLabelView_textColor, 0xFF000000));
        // A missing or zero textSize attribute keeps the 15 px default set above.
        int textSize = a.getDimensionPixelOffset(R.styleable.VerticalLabelView_textSize, 0);
        if (textSize > 0) {
            setTextSize(textSize);
        }
        a.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Subtracting the negative ascent moves the baseline right past the glyph tops, and the
        // second offset centres the text; paddingTop 6, ascent -14, paddingLeft 6 and width 80
        // give a translation of (20, 46).
        canvas.translate(getPaddingTop() - mAscent, getPaddingLeft() + textBounds.width() / 2f);
        canvas.rotate(-90);
        canvas.drawText(mText, 0, 0, mTextPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mTextPaint.getTextBounds(mText, 0, mText.length(), textBounds);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Unless the width is exact, it is the text's height plus horizontal padding, capped by
        // any AT_MOST limit; bounds 80x14 with padding 6 give 26.
        if (widthMode != MeasureSpec.EXACTLY) {
            measuredWidth = textBounds.height() + getPaddingLeft() + getPaddingRight();

            if (widthMode == MeasureSpec.AT_MOST) {
                measuredWidth = Math.min(measuredWidth, widthSize);
            }
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        mAscent = (int) mTextPaint.ascent();
        // Height likewise comes from the text's width, so the same bounds give 92.
        if (heightMode != MeasureSpec.EXACTLY) {
            measuredHeight = textBounds.width() + getPaddingTop() + getPaddingBottom();

            if (heightMode == MeasureSpec.AT_MOST) {
                measuredHeight = Math.min(measuredHeight, heightSize);
            }
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setText(String text) {
        mText = text;
        // Layout is requested because the measured size depends on the text, whereas a colour
        // change only needs a redraw.
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(int size) {
        mTextPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }
}
