/*
 * Builds one contact row as a FrameLayout: an optional close button at the top right, a horizontal
 * row with a circular image and a column of name, number and optional rating stars, and a subtext
 * line at the bottom right. Every child is created once, by setupViews() from the constructor, and
 * no method rebuilds them, so the constructor arguments fix the whole look. The circular image
 * follows the first matching case: highlighted, rating with no matching device contact, or the
 * contact photo with a letter fallback. Sizes, colours and text sizes come from XMLAttributes, and
 * dp values become pixels through ScreenUtils.toPx.
 */
package com.calldorado.android.ui;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ads.AppConstants;
import app.ads.ServiceRegistry;
import core.ContactImageSize;
import core.LetterDrawable;
import app.ads.ScreenUtils;
import app.ads.StatsConstants;

import com.calldorado.analytics.CalldoradoStatsReceiver;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.ui.views.CircleImageView;
import com.calldorado.android.ui.views.CircleRelativeViewgroup;
import com.calldorado.android.ui.views.CustomRatingBar;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.data.Search;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ContactView extends FrameLayout {
    private static final String TAG = ContactView.class.getSimpleName();
    /**
     * May be null; a close click then still records its stats event but notifies no one.
     */
    private ShareListener shareListener;
    private String name;
    private String displayName;
    private String phoneNumber;
    private boolean showRating;
    private boolean showCloseButton;
    private int mode;
    /**
     * Chooses the stats event on a close click, suppresses the time suffix on the subtext and
     * forces the subtext to be shown.
     */
    private final boolean hidden;
    /**
     * Replaces the image with a block icon and the name with the default name, and switches the
     * texts to the highlight colour.
     */
    private boolean highlighted;
    private boolean showTime;
    private Context context;

    /**
     * Created only when showRating is true; otherwise it stays null.
     */
    private CustomRatingBar ratingBar;
    private Search search;

    public interface ShareListener {
        void onShare();
    }

    public ContactView(Context context, String name, String displayName, String phoneNumber, boolean showRating, boolean showCloseButton, int mode, boolean hidden, boolean highlighted, boolean showTime, Search search, ShareListener shareListener) {
        super(context);
        this.context = context;
        this.shareListener = shareListener;
        this.name = name;
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        this.showRating = showRating;
        this.showCloseButton = showCloseButton;
        this.mode = mode;
        this.hidden = hidden;
        this.highlighted = highlighted;
        this.showTime = showTime;
        this.search = search;

        // Full width, with height from the content, but never below the configured minimum height
        // set next.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setMinimumHeight(ScreenUtils.toPx(
                XMLAttributes.getInstance(this.context).getContactMinHeight(), this.context));

        // Horizontal padding goes on both left and right, and vertical padding on both top and
        // bottom.
        setPadding(
                ScreenUtils.toPx(XMLAttributes.getInstance(this.context).getContactHorizontalPadding(), this.context),
                ScreenUtils.toPx(XMLAttributes.getInstance(this.context).getContactVerticalPadding(), this.context),
                ScreenUtils.toPx(XMLAttributes.getInstance(this.context).getContactHorizontalPadding(), this.context),
                ScreenUtils.toPx(XMLAttributes.getInstance(this.context).getContactVerticalPadding(), this.context));

        setupViews();
    }

    /**
     * Displays the contents for the ContactView
     */
    private void setupViews() {

        if (showCloseButton) {
            SvgFontView closeButton = new SvgFontView(context, "\ue92b");
            closeButton.setClickable(true);
            ScreenUtils.applyStyle(context, closeButton);

            //Set a button click listener, so we can report back which button was selected
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The same button is recorded as a hidden click or a close click depending on
                    // the hidden flag.
                    if (hidden) {
                        CalldoradoStatsReceiver.trackEvent(context, StatsConstants.HIDDEN_CLICK);
                    } else {
                        CalldoradoStatsReceiver.trackEvent(context, StatsConstants.CLOSE_CLICK);
                    }
                    if (shareListener != null) {
                        shareListener.onShare();
                    }
                }
            });

            //Position the button on the right side of the view.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.RIGHT;

            // One specific application package always gets a white button, whatever colour the
            // attributes give.
            if (context.getApplicationContext().getPackageName().equals("com.adaffix.publisher.tr.android")) {
                closeButton.setTextColor(Color.parseColor("#ffffff"));
            } else {
                closeButton.setTextColor(XMLAttributes.getInstance(context).getShareIconColor());
            }

            // Each side gets 5dp rounded up to whole pixels; at density 1.5, 5dp is 7.5 and
            // becomes 8px. With a null context the padding stays 0.
            int paddingLeft = 0;
            if (context != null) {
                paddingLeft = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()));
            }

            int paddingTop = 0;
            if (context != null) {
                paddingTop = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()));
            }

            int paddingRight = 0;
            if (context != null) {
                paddingRight = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()));
            }

            int paddingBottom = 0;
            if (context != null) {
                paddingBottom = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()));
            }

            closeButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            ScreenUtils.applyTouchFeedback(context, closeButton, true);
            addView(closeButton, lp);
        }

        LinearLayout contactContainer = new LinearLayout(context);
        contactContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The row keeps a 20dp right margin; the close button, when shown, also sits at the right
        // edge.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins(0, 0, ScreenUtils.toPx(20, context), 0);

        // The image is a 70dp square with a 14dp gap before the text column.
        int imageSize = ScreenUtils.toPx(70, context);

        LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(imageSize, imageSize);
        lpImage.setMargins(0, 0, ScreenUtils.toPx(14, context), 0);
        lpImage.gravity = Gravity.CENTER_VERTICAL;

        CircleImageView imageView = new CircleImageView(context);
        // A device contact matching the number gives a content URI; with no match uri stays null,
        // which decides between the rating and photo cases below.
        Contact contact = ContactApi.getInstance().getContactByNumber(context, phoneNumber);
        Uri uri = null;
        if (contact != null) {
            uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId());
        }

        LinearLayout leftcol = new LinearLayout(context);
        leftcol.setOrientation(LinearLayout.VERTICAL);
        leftcol.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams leftColumn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftColumn.gravity = Gravity.CENTER_VERTICAL;

        CircleRelativeViewgroup viewGroup = null;
        // Highlighted wins over rating, so a highlighted row never shows the star image even when
        // showRating is true.
        if (highlighted) {
            imageView.setFillColor(XMLAttributes.getInstance(context).getHighlightedImageColor());

            SvgFontView block = new SvgFontView(context, "\ue904");

            block.setTextColor(Color.WHITE);
            int pix = 0;
            if (context != null) {
                pix = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
            }

            // The bottom padding is doubled; at density 2 the padding is 20, 20, 20 and 40px.
            block.setPadding(pix, pix, pix, pix + pix);
            block.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 80);
            imageView.setImageBitmap(ScreenUtils.viewToBitmap(block));

            // Overwrites displayName, so the name text below shows the default name instead of the
            // passed one.
            displayName = AppConstants.getInstance().defaultName;
        } else if (showRating && uri == null) {
            viewGroup = new CircleRelativeViewgroup(context);
            viewGroup.setCircleColor(XMLAttributes.getInstance(context).getRatingCircleColor());
            imageView.removeFillColor();

            //Change the circular imageview to display a white star icon.
            SvgFontView star = new SvgFontView(context, "\ue923");
            star.applyIconStyle();
            star.setTextSize(TypedValue.COMPLEX_UNIT_DIP,67);
            star.setTextColor(Color.WHITE);

            RelativeLayout.LayoutParams lpOverlay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpOverlay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lpOverlay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            int px = 0;
            if (context != null) {
                // Math.ceil rounds the negative value toward zero: at density 1.5, -7dp is -10.5
                // and becomes -10px.
                px = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -7, context.getResources().getDisplayMetrics()));
            }

            // Negative margins push the star image past the bottom-right edges of its circle
            // group.
            lpOverlay.setMargins(0, 0, px, px);

            imageView.setImageBitmap(ScreenUtils.viewToBitmap(star));

            // In this case the image lives inside the circle group, which is added to the row in
            // its place.
            viewGroup.addView(imageView, lpOverlay);

        } else {

            Bitmap bmp = null;
            if (uri != null) {
                // The photo is decoded here only to test that one exists. The displayed image is
                // loaded again through Picasso at ContactImageSize.
                InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
                bmp = BitmapFactory.decodeStream(photo);
                if (photo != null) {
                    try {
                        photo.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            new StringBuilder("contact bmp = ").append(bmp);

            // A decodable photo is loaded through Picasso as a square of ContactImageSize pixels.
            if (bmp != null) {
                imageView.setVisibility(View.VISIBLE);

                Picasso.with(context).load(uri).resize(ContactImageSize.get(context), ContactImageSize.get(context)).into(imageView);
            } else {
                // With no photo, or no matching contact, a letter drawable is shown instead.
                imageView.setFillColor(Color.TRANSPARENT);
                imageView.showBorder();
                imageView.setBorderWidth(ScreenUtils.toPx(3, context));

                String initials = "?";

                // Empty, unknown or hidden names, compared without case, keep the "?" placeholder.
                if (!TextUtils.isEmpty(displayName) && !displayName.equalsIgnoreCase(AppConstants.getInstance().unknownName) && !displayName.equalsIgnoreCase(AppConstants.getInstance().hiddenName) && !TextUtils.isEmpty(displayName)) {
                    String first = "";
                    String last = "";
                    // Only the first and last tokens count: "Jane Q Doe" gives "JD", "Cher" gives
                    // "C", and " Ann" splits to "" and "Ann", giving "A". A name of only spaces
                    // splits into no tokens and gives an empty string.
                    String[] tokens = displayName.split(" ");
                    for (int k = 0; k < tokens.length; k++) {
                        if (tokens.length == 1) {
                            first = tokens[0];
                            last = "";
                        } else {
                            first = tokens[0];
                            last = tokens[tokens.length - 1];
                        }
                    }

                    initials = (!TextUtils.isEmpty(first) ? first.substring(0, 1) : "") + (!TextUtils.isEmpty(last) ? last.substring(0, 1) : "");
                }

                // The drawable matches the 70dp image size and uses a 16dp font.
                int roundNameImageWidth = ScreenUtils.toPx(70, context);
                int fontSize = ScreenUtils.toPx(16, context);

                Drawable drawable = LetterDrawable.builder().beginConfig().width(roundNameImageWidth).height(roundNameImageWidth).textColor(XMLAttributes.getInstance(context).getInitialsTextColor()).fontSize(fontSize).endConfig().round().build(initials);

                imageView.setImageDrawable(drawable);


            }
        }

        // Only the rating case sets viewGroup; every other case adds the image itself with a 3dp
        // border.
        if (viewGroup != null) {
            contactContainer.addView(viewGroup, lpImage);
        } else {
            imageView.showBorder();
            imageView.setBorderWidth(ScreenUtils.toPx(3, context));
            contactContainer.addView(imageView, lpImage);
        }

        //Text views
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView nameText = new TextView(context);
        // Long names wrap to at most three lines, and the rest is cut with an ellipsis.
        nameText.setMaxLines(3);
        nameText.setEllipsize(TextUtils.TruncateAt.END);

        if (highlighted) {
            nameText.setTextColor(XMLAttributes.getInstance(context).getHighlightedTextColor());
        } else {
            nameText.setTextColor(XMLAttributes.getInstance(context).getContactNameColor());
        }

        nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getContactNameTextSize());

        nameText.setTypeface(nameText.getTypeface(), Typeface.BOLD);
        nameText.setText(displayName);
        leftcol.addView(nameText, llparams);

        TextView numberText = new TextView(context);

        if (highlighted) {
            numberText.setTextColor(XMLAttributes.getInstance(context).getHighlightedTextColor());
        } else {
            numberText.setTextColor(XMLAttributes.getInstance(context).getContactNameColor());
        }

        numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getContactNumberTextSize());

        numberText.setTypeface(numberText.getTypeface(), Typeface.NORMAL);
        // The number line's text comes from ScreenUtils.getDisplayName with the number and the
        // search result, not from the raw number.
        numberText.setText(ScreenUtils.getDisplayName(context, phoneNumber, search));
        leftcol.addView(numberText, llparams);

        if (showRating) {

            ratingBar = new CustomRatingBar(context);

            LinearLayout.LayoutParams rbParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rbParams.setMargins(0, ScreenUtils.toPx(3, context), 0, 0);
            ratingBar.setLayoutParams(rbParams);
            ratingBar.setPadding(ScreenUtils.toPx(-1, context), 0, 0, 0);

            ratingBar.setStarPadding(ScreenUtils.toPx(1, context));

            // One star view is rendered twice, once in the filled colour and once in the empty
            // colour, to give the bar its two drawables.
            SvgFontView ratingStar = new SvgFontView(context, "\ue907");
            ratingStar.setTextColor(XMLAttributes.getInstance(context).getRatingStarColor());
            ratingStar.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            ratingBar.setFilledDrawable(ScreenUtils.toDrawable(context, ratingStar));

            ratingStar.setTextColor(XMLAttributes.getInstance(context).getRatingStarEmptyColor());
            ratingBar.setEmptyDrawable(ScreenUtils.toDrawable(context, ratingStar));
            ratingBar.initStars();
            ratingBar.setIndicatorMode();
            ratingBar.refresh();



            // When showRating is true the context must be a CallerIdActivity; any other context
            // makes this cast throw a ClassCastException.
            ratingBar.setRatingValue(((CallerIdActivity) context).getRating(0));

            leftcol.addView(ratingBar);
        }

        contactContainer.addView(leftcol, leftColumn);

        addView(contactContainer, lp);


        FrameLayout.LayoutParams subtextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The subtext sits at the bottom-right corner of the whole row, over the contact
        // container.
        subtextParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        TextView subtextView = new TextView(context);

        if (highlighted) {
            subtextView.setTextColor(XMLAttributes.getInstance(context).getHighlightedTextColor());
        } else {
            subtextView.setTextColor(XMLAttributes.getInstance(context).getContactSubtextColor());
        }

        subtextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getContactSubtextTextSize());
        // Takes the number text's typeface in italic.
        subtextView.setTypeface(numberText.getTypeface(), Typeface.ITALIC);

        // A non-empty name on a row that is not hidden gets the call start time appended; a call
        // started at 14:05 turns "Alice" into "Alice 14:05".
        if (name != null && !name.equals("") && !hidden) {
            Date date = new Date(ServiceRegistry.getInstance(context).getPhoneStateData().getTimeWhenCallWasInitiated());
            // HH gives a 24-hour clock, formatted in the device's default time zone.
            DateFormat df = new SimpleDateFormat("HH:mm");
            String time = df.format(date);
            name += (" " + time);
        }

        // The subtext is filled only when showTime is true or the row is hidden. Otherwise
        // subtextView is still added, but empty.
        if (showTime || hidden) {
            subtextView.setText(name);
        }

        // The subtext view is always added, even when it has no text.
        addView(subtextView, subtextParams);

    }
}
