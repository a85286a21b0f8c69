/*
 * Builds a dialpad key from XML attributes. The two-argument constructor reads a type value,
 * inflates the matching child layout into this view, and fills it with text, a font and an
 * optionally scaled bitmap. It then stops the direct children from taking clicks or focus, so the
 * button itself is what receives clicks and focus. The TypedArray it opens is recycled only after
 * every attribute has been read.
 */
package com.lanralin.instavoip.android.softphone.dialpad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.AppConstants;
import com.lanralin.snapmobileandroid.R;

public class DialpadButton extends RelativeLayout {

    /**
     * Assigned by whichever type branch runs in the constructor. Because each inflate call
     * attaches to this view, the returned value is this button itself.
     */
    RelativeLayout layout = null;

    /**
     * Values matched against dpButtonType in the two-argument constructor. Each one selects a
     * layout and decides which attributes are used.
     */
    public static final int DIGIT = 0;
    public static final int TEXT = 1;
    public static final int IMAGE = 2;
    public static final int IMAGEANDTEXT = 3;


    /**
     * Reads no attributes and inflates no children, so a button built this way stays empty.
     */
    public DialpadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    /**
     * Like the three-argument form, this inflates nothing.
     */
    public DialpadButton(Context context) {
        super(context);
    }

    public DialpadButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must stay open until every attribute below has been read; it is released at the end of
        // the constructor.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialpadButton);

        // Default to a Digit type button
        int type = a.getInt(R.styleable.DialpadButton_dpButtonType, DIGIT);

        // getString returns null when an attribute is absent, which is why the branches test text1
        // before using it.
        String main_text = a.getString(R.styleable.DialpadButton_dpMainText);
        String sub_text = a.getString(R.styleable.DialpadButton_dpSubText);
        String text1 = a.getString(R.styleable.DialpadButton_dpAdditionalText);
        // Only the TEXT branch uses this drawable, as a compound image on its label.
        Drawable image = a.getDrawable(R.styleable.DialpadButton_dpCompoundImage);
        // Scale multiplies the drawable's intrinsic height. For example, 96 px at 0.5 gives 48.
        // Without the attribute the image keeps its size.
        float scale = a.getFloat(R.styleable.DialpadButton_dpImageScale, 1);
        // Used by the IMAGE and IMAGEANDTEXT branches as the image view's source.
        Drawable image1 = a.getDrawable(R.styleable.DialpadButton_dpImageSrc);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Loaded again for each button, and applied only to the main text of DIGIT and
        // IMAGEANDTEXT keys.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");

        if ( type == DIGIT ) {

            // Read once here; the result picks the layout and decides whether the additional text
            // is filled.
            boolean international = AndroidSoftphone.getBooleanProperty(
                    "use_international_dialpad",
                    AppConstants.DEFAULT_USE_INTERNATIOINAL_DIALPAD_BUTTONS);

            // For international softphone we have an additional text field
            if ( international )
            {
                // With attachToRoot true, inflate returns this view, so later findViewById calls
                // search the children just added.
                layout = (RelativeLayout) inflater.inflate(com.xobee.voice.R.layout.dialpad_button_digit_additional, this, true);
            } else {
                layout = (RelativeLayout) inflater.inflate(com.xobee.voice.R.layout.dialpad_button_digit, this, true);
            }

            TextView maintext_tv = (TextView) layout.findViewById(com.xobee.voice.R.id.dialpad_button_text_large);
            TextView subtext_tv = (TextView) layout.findViewById(com.xobee.voice.R.id.dialpad_button_text_small);
            // Only used when international is true, the only case where the inflated layout is the
            // additional-text one.
            TextView text1_tv = (TextView) layout.findViewById(com.xobee.voice.R.id.dialpad_button_text_additional);

            maintext_tv.setText(main_text);
            maintext_tv.setTypeface(font);

            subtext_tv.setText(sub_text);

            if ( international )
            {
                // When the attribute is absent, the layout's own text for that view is kept.
                if ( text1 != null ) {
                    text1_tv.setText(text1);
                }
            }

        } else if ( type == TEXT ) {

                layout = (RelativeLayout) inflater.inflate(com.xobee.voice.R.layout.dialpad_button_text, this, true);
                TextView maintext_tv = (TextView) layout.findViewById(com.xobee.voice.R.id.dialpad_button_text_large);
                maintext_tv.setVisibility(View.VISIBLE);

                maintext_tv.setText(main_text);
                if ( image != null ) {
                    int newHeight = (int) (image.getIntrinsicHeight() * scale);
                    int newWidth = (int) (image.getIntrinsicHeight() * scale);

                    // The drawable has to be a BitmapDrawable, or this cast throws
                    // ClassCastException.
                    Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
                    BitmapDrawable bd = new BitmapDrawable(this.getResources(),  Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true));
                    // Places the scaled image to the left of the label, sized by its own bounds.
                    maintext_tv.setCompoundDrawablesWithIntrinsicBounds(bd,null,null,null);
                }

        } else if ( type == IMAGE ) {

            layout = (RelativeLayout) inflater.inflate(com.xobee.voice.R.layout.dialpad_button_image, this, true);

            // If additional text then override image with text
            if ( text1 != null && text1.length() > 0 ) {
                TextView maintext_tv = (TextView) layout.findViewById(com.xobee.voice.R.id.dialpad_button_text_large);
                ImageView image_iv = (ImageView) layout.findViewById(com.xobee.voice.R.id.dialpad_button_image);

                maintext_tv.setText(text1);
                maintext_tv.setVisibility(View.VISIBLE);
                // GONE also frees the image's space, so the text takes its place.
                image_iv.setVisibility(View.GONE);
            } else {
                ImageView image_iv = (ImageView) layout.findViewById(com.xobee.voice.R.id.dialpad_button_image);

                int newHeight = (int) ( image1.getIntrinsicHeight() * scale);
                int newWidth = (int) ( image1.getIntrinsicHeight() * scale);

                Bitmap bitmap = ((BitmapDrawable) image1).getBitmap();
                // Wrapping the scaled bitmap with the resources lets the drawable use the display
                // density.
                image_iv.setImageDrawable(new BitmapDrawable(this.getResources(), Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)));

                image_iv.setVisibility(View.VISIBLE);
            }
        } else if ( type == IMAGEANDTEXT ) {

            layout = (RelativeLayout) inflater.inflate(com.xobee.voice.R.layout.dialpad_button_text, this, true);
            TextView maintext_tv = (TextView) layout.findViewById(com.xobee.voice.R.id.dialpad_button_text_large);

            maintext_tv.setText(main_text);
            maintext_tv.setTypeface(font);

            // This image is optional. Without it, only the text is shown.
            if ( image1 != null ) {
                ImageView image_iv = (ImageView) layout.findViewById(com.xobee.voice.R.id.dialpad_button_image);

                int newHeight = (int) ( image1.getIntrinsicHeight() * scale);
                int newWidth = (int) ( image1.getIntrinsicHeight() * scale);

                Bitmap bitmap = ((BitmapDrawable) image1).getBitmap();
                BitmapDrawable bd = new BitmapDrawable(this.getResources(), Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true));
                image_iv.setImageDrawable(bd);


                image_iv.setVisibility(View.VISIBLE);
            }
        }

        // Make sure the child views don't get first shot.  Parent
        // container should get it!
        int child_count = layout.getChildCount();
        // Only the direct children are changed; views nested deeper keep their own settings.
        for ( int i = 0; i < child_count; i++) {
            View v = layout.getChildAt(i);
            v.setClickable(false);
            v.setFocusable(false);
            v.setFocusableInTouchMode(false);
        }

        this.setClickable(true);
        this.setEnabled(true);
        this.setFocusable(true);
        // Focusable for keyboard or D-pad navigation but not on touch, so a single tap triggers a
        // click at once instead of first taking focus.
        this.setFocusableInTouchMode(false);

        // Every attribute has been read by this point, so the array can be released.
        a.recycle();
    }

    /**
     * Called when a view has been clicked.
     *
     * @return True if there was an assigned OnClickListener that was
     * called, false otherwise is returned.
     */
    @Override
    public boolean performClick() {
        // Delegates to the superclass, which runs the click listener and the click side effects
        // such as the sound.
        return super.performClick();
    }
}
