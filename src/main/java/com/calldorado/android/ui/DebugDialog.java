/*
 * Shows a debug dialog that reports the state of the ad loading service and lets a tester change
 * two debug settings. onCreate builds the whole view tree in code and then binds to
 * AdLoadingService. When that connection arrives, serviceConnection fills in the counters, builds
 * the ad queue list and registers the dialog as the service's AdStateListener, so later
 * onAdDataChanged calls rebuild the list. The force-nofill checkbox and the timeout row write to
 * the shared ClientConfig, and the timeout button also pushes its value to the service through a
 * short-lived bind. dismiss unbinds, clears the listener and resets the flags before the dialog
 * closes.
 */
package com.calldorado.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.AdQueue;
import app.ads.AdResult;
import app.ads.AdStateListener;
import app.ads.ButtonStyler;
import app.ads.DialogDrawables;
import app.ads.ServiceRegistry;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ad.AdLoadingService;

/**
 * Dialog in which we show ad loading-related debug information.
 */
public class DebugDialog extends Dialog implements AdStateListener
{

    private static final String TAG = DebugDialog.class.getSimpleName();
    /**
     * The Activity passed to the constructor. View creation and every XMLAttributes lookup use it,
     * while binding and the toast go through the dialog's getContext().
     */
    final private Context context;
    private TextView startCmdText;
    private TextView waterfallsText;
    private TextView bufferSizeText;
    /**
     * The ad queue list currently shown inside contentLayout. It stays null until refreshAdQueue
     * first runs, and each later refresh replaces it as a whole.
     */
    private LinearLayout adQueueLayout;
    private LinearLayout contentLayout;
    private LinearLayout adInfoRow;
    private TextView adInfoText;
    /**
     * Set only when serviceConnection receives its binder, and never cleared. dismiss relies on it
     * still being set to remove the listener.
     */
    private AdLoadingService adService;
    /**
     * Gates onAdDataChanged, so the queue list is rebuilt only while a connection is live.
     */
    private boolean boundToService = false;
    /**
     * Holds the result of the bindService call in onCreate. When it is false, dismiss skips
     * unbindService, and resetting it there keeps that unbind to a single call.
     */
    private boolean bindRequested = false;
    /**
     * The connection held for the dialog's whole life, unlike the one-shot connection that the
     * timeout button creates.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The flag only becomes true once a connection has actually been delivered; dismiss
            // unbinds by bindRequested. The timeout connection below sets and clears the same
            // flag.
            boundToService = true;

            // The cast requires the service's binder to be an AdLoadingService.AdServiceBinder;
            // any other binder type throws ClassCastException here.
            adService = ((AdLoadingService.AdServiceBinder) service).getService();
            // Runs after adService is assigned, because refreshAdQueue does nothing while
            // adService is null.
            refreshAdQueue();
            int startCmdId = adService.getStartCmdId();
            int numAdWaterfalls = adService.getActiveWaterfallCount();
            int bufferLength = adService.getBufferSize();

            startCmdText.setText("start cmd id = " + startCmdId);
            waterfallsText.setText("Active waterfalls = " + numAdWaterfalls);
            bufferSizeText.setText("Buffersize = " + bufferLength);

            // Forces the three counter views to redraw with their new text.
            waterfallsText.invalidate();
            bufferSizeText.invalidate();
            startCmdText.invalidate();
            // Registered last, so data-change callbacks can only arrive after the queue list and
            // counters have been filled.
            adService.setAdStateListener(DebugDialog.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            boundToService = false;
        }
    };

    /**
     * Takes an Activity rather than any Context, and keeps it in the context field for building
     * views.
     */
    public DebugDialog(Activity context)
    {
        super(context);
        this.context = context;
    }

    /**
     * Rebuilds the list of ads currently held in the ad queue buffer.
     */
    private void refreshAdQueue()
    {
        // Does nothing until serviceConnection has delivered the service.
        if (adService != null)
        {
            // Removing the previous list first keeps only one queue list in contentLayout; without
            // this, each refresh would append another copy.
            if (adQueueLayout != null)
            {
                contentLayout.removeView(adQueueLayout);
                contentLayout.invalidate();
            }

            adQueueLayout = new LinearLayout(getContext());
            adQueueLayout.setOrientation(LinearLayout.VERTICAL);

            // The header shows buffer.size() and the loop below walks the same queue, so with an
            // empty queue only the header appears, reading length 0.
            AdQueue buffer = adService.getAdQueue();
            TextView adBufferText = new TextView(getContext());
            adBufferText.setTextColor(Color.BLACK);
            adBufferText.setText("\n\r---------------------------------------\n\r" +
                    "Ad queue buffer length is=" + buffer.size());
            new StringBuilder("Ad queue buffer length is=").append(buffer.size());
            adQueueLayout.addView(adBufferText);

            // Adds one TextView per buffered ad, each followed by a divider, in the queue's
            // iteration order.
            for (AdResult adResult : buffer)
            {

                TextView adBufferItem = new TextView(getContext());
                adBufferItem.setText("Ad buffer item = " + adResult.describe(getContext()) + "\n\r---------------------------------------\n\r");
                new StringBuilder("Ad buffer item = ").append(adResult.describe(getContext()));
                adBufferItem.setTextColor(Color.BLACK);
                adQueueLayout.addView(adBufferItem);

            }
            // Appended as the last child, so the list sits below the displayed-ad row. Connection
            // callbacks arrive on the main thread after onCreate has finished filling
            // contentLayout.
            contentLayout.addView(adQueueLayout);
            contentLayout.invalidate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Used for the title block.
        LinearLayout.LayoutParams  childViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f);

        // Used for the scroll view, then reassigned further down for the button row.
        LinearLayout.LayoutParams childViewParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f);

        // Must be called before setContentView, which runs at the very end of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(DialogDrawables.getDialogBackground(context));

        LinearLayout root = new LinearLayout(context);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(rootParams);
        root.setBackgroundColor(XMLAttributes.getInstance(context).getBackgroundColor());

        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setText("Debug dialog");
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        title.setTextColor(XMLAttributes.getInstance(context).getTitleTextColor());
        title.setBackgroundColor(XMLAttributes.getInstance(context).getBackgroundColor());

        // Converts dp to pixels and rounds up. For example, 20 dp at density 2.0 gives 40 px, and
        // at density 1.33 it gives 26.6, which rounds up to 27 px.
        int titlePaddingLeft = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics())) : 0;
        int titlePaddingTop = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics())) : 0;
        int titlePaddingBottom = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics())) : 0;


        title.setPadding(
                titlePaddingLeft,
                titlePaddingTop,
                0,
                titlePaddingBottom
        );

        titleLayout.addView(title);

        root.addView(titleLayout, childViewParams);

        ScrollView content = new ScrollView(context);
        LinearLayout.LayoutParams childViewParams3 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                2f);

        int contentMarginVertical = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics())) : 0;
        childViewParams3.topMargin = contentMarginVertical;
        childViewParams3.bottomMargin = contentMarginVertical;
        content.setFillViewport(true);
        content.setLayoutParams(childViewParams3);

        int contentPaddingHorizontal = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics())) : 0;
        content.setPadding(contentPaddingHorizontal, 0, contentPaddingHorizontal, 0);

        // Both debug controls write to this config object, so their changes outlive the dialog for
        // as long as the registry keeps the object.
        final ClientConfig clientConfig = ServiceRegistry.getInstance(context).getClientConfig();


        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout forceNofillLayout = new LinearLayout(context);
        forceNofillLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView textView = new TextView(context);
        textView.setText("Force nofill");
        textView.setTextColor(Color.BLACK);

        startCmdText = new TextView(context);
        startCmdText.setText("Start cmd id = 0");
        startCmdText.setTextColor(Color.BLACK);

        CheckBox debugAdCheckBox = new CheckBox(context);
        // The checkbox starts from the stored value, and each toggle is written immediately;
        // pressing OK is not needed to apply it.
        debugAdCheckBox.setChecked(clientConfig.isForceNoFill());
        debugAdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                clientConfig.setForceNoFill(isChecked);
            }
        });
        forceNofillLayout.addView(textView);
        forceNofillLayout.addView(debugAdCheckBox);
        forceNofillLayout.addView(startCmdText);

        waterfallsText = new TextView(context);
        waterfallsText.setText("Active waterfalls");
        waterfallsText.setTextColor(Color.BLACK);

        bufferSizeText = new TextView(context);
        bufferSizeText.setText("Buffersize");
        bufferSizeText.setTextColor(Color.BLACK);

        // Read once while the dialog is built and never refreshed while it is open.
        TextView aftercallText = new TextView(context);
        aftercallText.setText("Aftercall created at=" + clientConfig.getAftercallCreatedAt() + "\n" +
                "Load type = " + clientConfig.getLoadType());
        aftercallText.setTextColor(Color.BLACK);

        LinearLayout timeInputLayout = new LinearLayout(root.getContext());
        timeInputLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Width 0 with weight 1 on each of the three views makes them split the row's width
        // evenly, a third each.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

        TextView timeoutText = new TextView(context);
        timeoutText.setText("Set timeout in seconds: ");
        timeoutText.setTextColor(Color.BLACK);

        EditText timeoutField = new EditText(getContext());
        timeoutField.setHint("(0=default)");
        timeoutField.setTextColor(Color.BLACK);
        // The signed flag allows a leading minus sign, so negative values can reach Long.valueOf.
        timeoutField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

        Button timeoutButton = new Button(getContext());
        timeoutButton.setText("Ok");
        timeoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Read when the button is pressed. The raw string is reused in the toast, so input
                // such as 007 shows as 007 even though 7 is stored.
                String input = timeoutField.getText().toString();

                // An empty field makes the press do nothing; there is no bind and no toast.
                if (!TextUtils.isEmpty(input))
                {
                    // The timeout is stored on clientConfig first. The service then receives it
                    // from clientConfig.getDebugAdTimeout once the connection is delivered, so
                    // both hold the same value.
                    // Input that is no whole number, such as a lone minus sign, changes nothing.
                    try {
                        clientConfig.setDebugAdTimeout(Long.valueOf(input));
                    } catch (NumberFormatException e) {
                        return;
                    }

                    Intent intent = new Intent(getContext(), AdLoadingService.class);
                    // Each press binds a new connection, separate from serviceConnection. It
                    // pushes the timeout and refreshes the three counters, but it does not touch
                    // the ad queue list, and then unbinds.
                    getContext().bindService(intent, new ServiceConnection()
                    {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service)
                        {

                            new StringBuilder("clientConfig.getDebugAdTimeout()=").append(clientConfig.getDebugAdTimeout());
                            boundToService = true;

                            AdLoadingService adLoadingService = ((AdLoadingService.AdServiceBinder) service).getService();
                            // The service gets the value read back from clientConfig rather than
                            // the typed string.
                            adLoadingService.setDebugAdTimeout(clientConfig.getDebugAdTimeout());
                            // Shown only once the connection arrives, not at the moment of the
                            // press.
                            Toast.makeText(getContext(), "Debug time updated=" + input, Toast.LENGTH_SHORT).show();

                            int startCmdId = adLoadingService.getStartCmdId();
                            int numAdWaterfalls = adLoadingService.getActiveWaterfallCount();
                            int bufferLength = adLoadingService.getBufferSize();

                            startCmdText.setText("start cmd id = " + startCmdId);
                            waterfallsText.setText("Active waterfalls = " + numAdWaterfalls);
                            bufferSizeText.setText("Buffersize = " + bufferLength);

                            waterfallsText.invalidate();
                            bufferSizeText.invalidate();
                            startCmdText.invalidate();
                            getContext().unbindService(this);
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name)
                        {
                            boundToService = false;
                        }
                    }, Context.BIND_AUTO_CREATE);
                }
            }
        });
        timeInputLayout.addView(timeoutText, buttonParams);
        timeInputLayout.addView(timeoutField, buttonParams);
        timeInputLayout.addView(timeoutButton, buttonParams);

        adInfoRow = new LinearLayout(context);
        adInfoRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView adInfoDesc = new TextView(context);
        adInfoDesc.setText("Displayed ad info=");
        adInfoDesc.setTextColor(Color.BLACK);
        adInfoRow.addView(adInfoDesc);
        adInfoText = new TextView(context);
        adInfoText.setTextColor(Color.BLACK);
        adInfoRow.addView(adInfoText);

        // Row order from top to bottom: force-nofill with the start cmd id, the waterfall and
        // buffer counters, the aftercall info, the timeout row, and the displayed-ad row, with a
        // divider between each group.
        contentLayout.addView(forceNofillLayout);
        TextView spacerView1 = new TextView(context);
        spacerView1.setText("\n\r---------------------------------------\n\r");
        spacerView1.setTextColor(Color.BLACK);
        contentLayout.addView(spacerView1);
        contentLayout.addView(waterfallsText);
        contentLayout.addView(bufferSizeText);
        TextView spacerView6 = new TextView(context);
        spacerView6.setText("\n\r---------------------------------------\n\r");
        spacerView6.setTextColor(Color.BLACK);
        contentLayout.addView(spacerView6);
        contentLayout.addView(aftercallText);
        TextView spacerView5 = new TextView(context);
        spacerView5.setText("\n\r---------------------------------------\n\r");
        spacerView5.setTextColor(Color.BLACK);
        contentLayout.addView(spacerView5);
        contentLayout.addView(timeInputLayout);
        TextView spacerView2 = new TextView(context);
        spacerView2.setText("\n\r---------------------------------------\n\r");
        spacerView2.setTextColor(Color.BLACK);
        contentLayout.addView(spacerView2);
        contentLayout.addView(adInfoRow);

        content.addView(contentLayout);

        root.addView(content, childViewParams2);

        LinearLayout buttonRow = new LinearLayout(context);
        LinearLayout.LayoutParams childViewParams4 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f);

        Button okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        okButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        okButton.setTextColor(XMLAttributes.getInstance(context).getButtonTextColor());
        okButton.setBackgroundColor(XMLAttributes.getInstance(context).getButtonColor());
        okButton.setClickable(true);


        okButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // While the button is pressed, the color filter lays a translucent white over its
                // background; release or cancel removes it.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        {
                            Button button = (Button) v;
                            button.getBackground().setColorFilter(0xAAFFFFFF, PorterDuff.Mode.SRC_ATOP);
                            button.invalidate();
                            break;
                        }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        {
                            Button button = (Button) v;
                            button.getBackground().clearColorFilter();
                            button.invalidate();
                            break;
                        }
                }
                // Returning false leaves the event unconsumed, so the click listener still
                // receives the tap.
                return false;
            }
        });

        okButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // Goes through the overridden dismiss, so the service is unbound and the listener
                // cleared.
                DebugDialog.this.dismiss();
            }
        });

        // A fresh instance, so the button row's params are kept separate from those given to the
        // scroll view.
        childViewParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f);

        // Gives the OK button 10 dp of padding above and below and a minimum height of 40 dp, each
        // rounded up to whole pixels.
        int buttonMarginVertical = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics())) : 0;
        okButton.setPadding(
                0,
                buttonMarginVertical,
                0,
                context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics())) : 0
        );
        okButton.setMinHeight(context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics())) : 0);

        // On API 21 and up, the button sits in a FrameLayout painted with the button color and
        // receives a ripple in the configured color. On older versions it gets a drawable
        // background and is added directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            FrameLayout rippleFrame = new FrameLayout(context);
            rippleFrame.setBackgroundColor(XMLAttributes.getInstance(context).getButtonColor());
            rippleFrame.addView(okButton);

            buttonRow.addView(rippleFrame, childViewParams2);

            // Set ripple color
            ButtonStyler buttonStyler = new ButtonStyler();
            buttonStyler.applyRipple(context, okButton, XMLAttributes.getInstance(context).getRippleColor());
        }
        else
        {
            okButton.setBackgroundDrawable(DialogDrawables.getButtonBackground(context));

            buttonRow.addView(okButton, childViewParams2);
        }
        root.addView(buttonRow, childViewParams4);

        Intent intent = new Intent(getContext(), AdLoadingService.class);
        // Bound last so that every view the connection callback writes to already exists.
        // BIND_AUTO_CREATE starts the service if it is not running, and the boolean result records
        // whether the system accepted the bind.
        bindRequested = getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Installs the finished view tree as the dialog's content.
        setContentView(root);
    }

    /**
     * Shows info about the currently displayed ad.
     */
    public final void setDisplayedAd(AdResult adResult)
    {
        // adInfoText is created in onCreate, so this needs the dialog to have been built first. A
        // null ad shows the text "No ad".
        if (adResult == null)
        {
            adInfoText.setText("No ad");
        }
        else
        {
            // Uses the same describe text as the entries in the queue list.
            adInfoText.setText(adResult.describe(getContext()));
        }

        adInfoRow.invalidate();
    }

    @Override
    public void dismiss()
    {
        new StringBuilder("dismiss, boundToAdLoadingService=").append(boundToService);
        // Unbinds whether or not the connection was delivered yet, and the service stops
        // telling this dialog about its queue.
        if (bindRequested)
        {
            // Unbinds only the long-lived connection; the timeout button's connections unbind
            // themselves.
            getContext().unbindService(serviceConnection);
            bindRequested = false;
        }
        // adService is still null if the connection never arrived before dismiss.
        if (adService != null)
        {
            adService.setAdStateListener(null);
        }
        boundToService = false;
        // Runs after the service cleanup, so the dialog closes only once the listener has been
        // removed.
        super.dismiss();
    }

    @Override
    public final void onAdDataChanged()
    {
        // A callback that arrives after a disconnect or dismiss has reset the flag is ignored.
        if (boundToService)
        {
            refreshAdQueue();
        }
    }
}
