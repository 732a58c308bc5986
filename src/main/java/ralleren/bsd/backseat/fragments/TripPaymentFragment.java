/*
 * Runs the passenger side of paying for a trip. It picks a tip screen, a payment-method screen, a
 * voucher notice or the signature screen from shared trip state, then handles cash, split,
 * prepaid-card and card-reader payments. Amounts live in static StaticDeclarations fields
 * (TOTAL_FARE, PAID_AMOUNT, DUE_AMOUNT, AMOUNT_TO_CHARGE, TIP), and setPaymentAmount recomputes
 * the balance and saves the trip after each change. Card sales go through the Ingenico SDK, and
 * the SDK's result reaches ingenicoLogResult, which books the payment and moves on to signature,
 * receipt or further selection. Each step is reported to another device as a JSON Message through
 * MainActivity's service messenger.
 */
package ralleren.bsd.backseat.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ingenico.mpos.sdk.Ingenico;
import com.ingenico.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.ingenico.mpos.sdk.callbacks.TransactionCallback;
import com.ingenico.mpos.sdk.constants.POSEntryMode;
import com.ingenico.mpos.sdk.constants.ProgressCode;
import com.ingenico.mpos.sdk.constants.ResponseCode;
import com.ingenico.mpos.sdk.response.TransactionResponse;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;

import ralleren.bsd.backseat.BuildConfig;
import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.TripData;
import ralleren.bsd.backseat.classes.Utils;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Views are bound once in onViewCreated, and the other methods assume those fields are set. Every
 * click and long click, including those on the tip dialog's keypad, arrives at this fragment and
 * is routed by view id in guiEvents. Payment amounts are read from and written to
 * StaticDeclarations, so this class and MainActivity share the same numbers.
 */
public class TripPaymentFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Doubles as a screen id. onResume and the failure branch of ingenicoLogResult act only when
     * StaticDeclarations.fragmentInView matches this string, ignoring case.
     */
    public static String TAG = "Select payment method";
    /**
     * Shared instance. onAttach sets it to the attached fragment, onDetach clears it, and
     * getInstance creates a fresh, unattached one if it is null at the time of the call.
     */
    public static TripPaymentFragment tripPaymentFragment;

    public RelativeLayout rlCashLayout, rlTipLayout;
    public RelativeLayout rlPaymentTypesLayout;
    private TextView tvCashTitle, tvTotalLbl1, tvTotalVal1, tvTotalVal2, tvVoucher;
    private LinearLayout llBtnTip1, llBtnTip2, llBtnTip3, llBtnTipOther;
    public LinearLayout llCashButtonLayout, llCreditCardLayout, llPrepaidCardLayout;
    private ImageView ivPrepaidCard;
    public Button btnPaymentType1, btnDone2, btnSplitPayment;
    private Button btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btnZero, btnDot, btnClear;
    public EditText etAmountToCharge, etTipDialogVal;
    private Button btnTip1, btnTip2, btnTip3, btnEnter;
    private TextView tvBtnTip1, tvBtnTip2, tvBtnTip3, tvOtherTip;
    /**
     * Kept as fields so a later call can dismiss the one still showing. tipDialog is set to null
     * whenever it is dismissed, and that makes showCustomTipDialog build a new dialog and rebind
     * the keypad on the next open.
     */
    public Dialog cardResponseDialog, tipDialog, postSplitPaymentDialog;

    /**
     * Each handler is paired with one runnable field. Callers remove the current runnable before
     * replacing it, so at most one delayed card-sale attempt is pending. A Handler built this way
     * uses the looper of the thread that constructs the fragment.
     */
    private Handler payWithCardHandler = new Handler();
    private Runnable payWithCardRunnable;

    private Handler postAuthRequestHandler = new Handler();
    private Runnable postAuthRequestRunnable;
    /**
     * isAutoPostAuthRequest allows showPaymentSelection to press the credit option by itself on a
     * trip with pay status "1" and a cached transaction id. isAutoPrePaidCardRequest allows one
     * automatic press of the prepaid option, and it is cleared when that press is used.
     */
    public boolean isAutoPostAuthRequest = true, isAutoPrePaidCardRequest = false;

    /**
     * One Timer per fragment instance. It is reused for every result dialog, and earlier tasks are
     * cancelled and purged before a new one is scheduled.
     */
    public Timer ingenicoResponseDialogScheduler = new Timer();
    public TimerTask ingenicoResponseDialogTimerTask;

    /**
     * Set by btnPaymentType1 just before it calls showPaymentSelection. It suppresses the spoken
     * "select payment method" prompt for that one return to the selection screen and is then
     * reset.
     */
    private boolean isAutoClickPaymentMethodCall = false;

    /**
     * Lazily creates an instance when none is stored. After onDetach has nulled the field, this
     * returns a new fragment whose views are not yet bound.
     */
    public static TripPaymentFragment getInstance () {
        if (tripPaymentFragment == null) {
            tripPaymentFragment = new TripPaymentFragment();
        }
        return tripPaymentFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragmnet_trip_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            // Binding failures are not rethrown. They are written to the log file, shown as a long
            // toast and logged, and the view stays up with whatever fields were bound before the
            // exception.
            super.onViewCreated(view, savedInstanceState);
            initializeUXVariables(view);

        } catch (Exception e) {
            String error = "[Exception in TripPaymentFragment:onViewCreated] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", error + "\n");
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is refreshed only when the app records this fragment as the one in view.
        // Otherwise resuming does nothing here.
        if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
            try {
                // A non-null static reference means the signature or receipt activity is still
                // open above this screen. In that case the payment state is left untouched so
                // those screens keep their amounts.
                if (CaptureSignature.captureSignatureActivity == null && ReceiptActivity.receiptActivity == null) {
                    StaticDeclarations.GLOBAL_CONTEXT = getActivity();
                    StaticDeclarations.isSessionRenewed = false;
                    // A missing trip is replaced by an empty TripData so that the tip and amount
                    // reads below do not hit null.
                    if (StaticDeclarations.tripData == null) {
                        StaticDeclarations.tripData = new TripData();
                    }
                    // Restores the tip stored on the trip, so the tip amounts and the due balance
                    // computed below include it.
                    StaticDeclarations.TIP = StaticDeclarations.tripData.getCurrentTip();
                    TripDetailFragment.getInstance().updateTripDetail();
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                    }
                    // Starts from the payment-type panel with the cash/amount panel hidden. The
                    // branches below may then swap in the tip panel or hide both.
                    rlCashLayout.setVisibility(View.GONE);
                    rlPaymentTypesLayout.setVisibility(View.VISIBLE);
                    btnTip1.setText(StaticDeclarations.tip1);
                    btnTip2.setText(StaticDeclarations.tip2);
                    btnTip3.setText(StaticDeclarations.tip3);
                    setPaymentAmount();
                    // Branch order matters. A trip that needs a signature goes straight to the
                    // signature screen when ITC_DIM_ADDRESS is null. Otherwise a trip with a tip
                    // option gets the tip screen, and any other trip gets payment selection.
                    if (AppConstants.ITC_DIM_ADDRESS == null && StaticDeclarations.tripData != null && StaticDeclarations.tripData.isSignatureRequired()) {
                        rlPaymentTypesLayout.setVisibility(View.GONE);
                        // The signature path books the remaining balance as paid. With TOTAL_FARE
                        // 30.00 and 10.00 paid, PAID_AMOUNT becomes 30.00 and the next refresh
                        // sets DUE_AMOUNT to 0.00.
                        StaticDeclarations.PAID_AMOUNT = Double.parseDouble(String.format(Locale.US, "%.2f", StaticDeclarations.PAID_AMOUNT + StaticDeclarations.DUE_AMOUNT));
                        setPaymentAmount();
                        showSignatureScreen();
                    } else if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.isTipApplicable()) {
                        showTipORPaymentSelection();
                    } else {
                        showPaymentSelection();
                    }
                    // Shows the paid and balance-due rows on the trip detail screen and hides its
                    // inquiry-response text. This runs only when that fragment has bound its
                    // views.
                    if (TripDetailFragment.getInstance() != null) {
                        if (TripDetailFragment.getInstance().tvTripDetailInquiryResponse != null) {
                            TripDetailFragment.getInstance().tvTripDetailInquiryResponse.setVisibility(View.INVISIBLE);
                            TripDetailFragment.getInstance().tvTripDetailAmountPaidLbl.setVisibility(View.VISIBLE);
                            TripDetailFragment.getInstance().tvTripDetailAmountPaidVal.setVisibility(View.VISIBLE);
                            TripDetailFragment.getInstance().tvTripDetailBalDueLbl.setVisibility(View.VISIBLE);
                            TripDetailFragment.getInstance().tvTripDetailBalDueVal.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
                String error = "[Exception in TripPaymentFragment:onResume] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", error + "\n");
                StaticFunctions.showToast(error, Toast.LENGTH_LONG);
                Log.d("Backseat", error);
            }
        }
    }

    /**
     * Sends a credit auth-complete for the trip's cached transaction id. It runs on the UI thread,
     * and the actual SDK call is made from a runnable posted 100 ms later.
     */
    public void postAuthRequest() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both the reader connection and swiper setup must be complete. If either is
                    // missing, MainActivity's connection-or-login handler takes over and no
                    // request is sent.
                    if (StaticDeclarations.IS_INGENICO_CONNECTED && StaticDeclarations.IS_SWIPER_SETUP_COMPLETED) {
                        // While a battery check is running, the request is not sent. The else
                        // branch shows "Please wait" and calls postAuthRequest again every 2000 ms
                        // until the check ends.
                        if (!StaticDeclarations.isBatteryCheckCall) {
                            Log.v(TAG, "AUTH COMPLETE");
                            StaticDeclarations.ingenicoSdk.onLoadingFinish();
                            StaticDeclarations.ingenicoSdk.ingenicoWaitingDialogFinish();
                            StaticDeclarations.ingenicoSdk.onLoadingStart("Processing Auth Complete...", true);
                            // Any pending runnable is removed before a new one is created, so
                            // repeated calls cannot queue two auth-complete requests.
                            postAuthRequestHandler.removeCallbacks(postAuthRequestRunnable);
                            postAuthRequestRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    postAuthRequestHandler.removeCallbacks(postAuthRequestRunnable);
                                    if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                                        StaticFunctions.setLoudSpeaker(false);
                                    }
                                    // The whole remaining balance is charged, and any split amount
                                    // left in AMOUNT_TO_CHARGE is overwritten.
                                    StaticDeclarations.AMOUNT_TO_CHARGE = StaticDeclarations.DUE_AMOUNT;

                                    // Converts dollars to integer cents. With DUE_AMOUNT 20.00 and
                                    // TIP 3.00 the request gets amount 2000 and tip 300.
                                    // Math.round handles binary fractions such as 0.29 * 100 =
                                    // 28.999999999999996, which gives 29 where a plain cast would
                                    // give 28.
                                    int amount = ((int) Math.round((StaticDeclarations.AMOUNT_TO_CHARGE) * 100.0));
                                    int tip = ((int) Math.round((StaticDeclarations.TIP) * 100.0));
                                    Ingenico.getInstance().payment().processCreditAuthCompleteTransaction
                                            (StaticDeclarations.ingenicoSdk.getCreditAuthCompleteTransactionRequest
                                                            (StaticDeclarations.tripData.getCachedTransactionId(),
                                                                    String.valueOf(MainActivity.getInstance().currentLongitude), String.valueOf(MainActivity.getInstance().currentLatitude),
                                                                    amount, amount, tip, 0)
                                                    , MainActivity.getInstance().creditSaleTransactionCallback);
                                    Log.v(TAG, "auth complete request sent");
                                }
                            };
                            // The runnable removes itself from the handler first, so a stale copy
                            // cannot fire a second request.
                            postAuthRequestHandler.postDelayed(postAuthRequestRunnable, 100);

                        } else {
                            postAuthRequestHandler.removeCallbacks(postAuthRequestRunnable);
                            postAuthRequestRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    postAuthRequest();
                                }
                            };
                            StaticDeclarations.ingenicoSdk.onLoadingStart("Please wait", true);
                            // Retry loop: the posted runnable calls postAuthRequest again, and
                            // that call re-checks the connection and battery flags from the start.
                            postAuthRequestHandler.postDelayed(postAuthRequestRunnable, 2000);
                        }
                    } else {
                        MainActivity.getInstance().ingenicoConnectionOrLoginIssue();
                    }
                } catch (Exception e) {
                    String error = "[Exception in TripPaymentFragment:postAuthRequest] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", error + "\n");
                    StaticFunctions.showToast(error, Toast.LENGTH_LONG);
                    Log.d("Backseat", error);
                }
            }
        });
    }

    /**
     * Shows the tip panel for an unpaid trip, or falls through to payment selection. In both cases
     * it then refreshes the tip button amounts. All view work runs on the UI thread.
     */
    private void showTipORPaymentSelection() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    rlCashLayout.setVisibility(View.GONE);
                    // A tip is offered only while nothing has been paid. After a partial payment,
                    // the remaining balance goes straight to payment selection.
                    if (StaticDeclarations.PAID_AMOUNT == 0) {
                        rlPaymentTypesLayout.setVisibility(View.GONE);
                        rlTipLayout.setVisibility(View.VISIBLE);
                        BackSeatStatus.statusMsg = "Tip Selection Screen";

                        if (StaticDeclarations.tripData != null) {
                            // Highlights the button whose label equals the stored tip state. For
                            // example, with tip1 "15%" and state "15%" the first button turns
                            // green. "Other" is matched ignoring case, and any other state,
                            // including "", leaves all four buttons yellow.
                            if (StaticDeclarations.tripData.getTipState().equals(StaticDeclarations.tip1)) {
                                tipButtonDrawable(R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow);
                            } else if (StaticDeclarations.tripData.getTipState().equals(StaticDeclarations.tip2)) {
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow);
                            } else if (StaticDeclarations.tripData.getTipState().equals(StaticDeclarations.tip3)) {
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow);
                            } else if (StaticDeclarations.tripData.getTipState().equalsIgnoreCase("Other")) {
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green);
                            } else {
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow);
                            }
                        }
                        // The prompt is spoken only when neither the receipt nor the signature
                        // activity is open.
                        if (ReceiptActivity.receiptActivity == null && CaptureSignature.captureSignatureActivity == null)
                            StaticFunctions.normalTextToSpeech(getString(R.string.please_enter_tip_amount));
                    } else {
                        showPaymentSelection();
                    }
                    // Runs in both branches, so the tip amounts shown match the current fare.
                    calculateTip();

                } catch (Exception e) {
                    String error = "[Exception in TripPaymentFragment:showTipORPaymentSelection] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", error + "\n");
                    StaticFunctions.showToast(error, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Decides what the payment panel shows for the current trip: a voucher notice, a return home,
     * an automatic card or prepaid press, or the plain method choice with a spoken prompt. Every
     * branch except the voucher and return-home cases ends with the tip panel hidden and the
     * payment-type panel visible.
     */
    public void showPaymentSelection() {
        try {
            // Voucher rule: the method contains "Voucher", or it ends in "-V" but not "R-V". So
            // "CC-V" counts as a voucher and "CR-V" does not. A voucher trip only shows the
            // notice, and every payment panel is hidden.
            if (StaticDeclarations.tripData != null && (StaticDeclarations.tripData.getPaymentMethod().contains("Voucher")
                    || (StaticDeclarations.tripData.getPaymentMethod().endsWith("-V") && !StaticDeclarations.tripData.getPaymentMethod().endsWith("R-V")))) {  //set Voucher btn
                tvVoucher.setVisibility(View.VISIBLE);
                sendPaymentMethodToFrontSeat("Voucher");
                rlPaymentTypesLayout.setVisibility(View.GONE);
                rlCashLayout.setVisibility(View.GONE);
                MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                rlTipLayout.setVisibility(View.GONE);
            } else {
                tvVoucher.setVisibility(View.GONE);
                // A trip whose pay status is "2" leaves this screen for the home fragment, and no
                // payment option is shown.
                if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTripPayStatus().equals("2")) {
                    MainActivity.getInstance().showFragment(HomeFragment.TAG);

                } else {
                    // Pre-pay trip: the charge is the pre-pay sale amount plus the tip, for
                    // example 25.00 + 3.00 = 28.00. The credit option is pressed automatically
                    // unless a credit request is already in progress.
                    if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {  //pre pay trip
                        if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                            StaticDeclarations.AMOUNT_TO_CHARGE = StaticDeclarations.tripData.getPrePaySaleAmount() + StaticDeclarations.TIP;
                        }
                        setPaymentAmount();
                        if (!StaticDeclarations.IS_CREDIT_CARD_REQUEST) {
                            llCreditCardLayout.performClick();
                        }
                    }
                    // Pay status "1" with a cached transaction id hides the prepaid option. The
                    // credit option is pressed automatically when isAutoPostAuthRequest allows it
                    // and no credit request is in progress.
                    if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTripPayStatus().equals("1") && !StaticDeclarations.tripData.getCachedTransactionId().isEmpty()) {
                        llPrepaidCardLayout.setVisibility(View.GONE);
                        if (!StaticDeclarations.IS_CREDIT_CARD_REQUEST && isAutoPostAuthRequest) {
                            llCreditCardLayout.performClick();
                        }
                    } else if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getCardBalance() > 0 && StaticDeclarations.PAID_AMOUNT == 0) {
                        if (StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK.isEmpty()) {
                            ivPrepaidCard.setImageResource(R.drawable.prepaid);
                        } else {
                            Glide.with(getActivity()).load(StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(ivPrepaidCard);
                        }
                        llPrepaidCardLayout.setVisibility(View.VISIBLE);

                        // The automatic prepaid press happens once. The flag is cleared before the
                        // click, and any later call lands in the else branch with a toast instead.
                        if (StaticDeclarations.tripData.getFinalSaleResponse().isEmpty() && isAutoPrePaidCardRequest) {
                            isAutoPrePaidCardRequest = false;
                            llPrepaidCardLayout.performClick();
                        } else {
                            StaticFunctions.showToast("Auto perform failed", Toast.LENGTH_LONG);
                        }
                    } else {
                        // A zero card balance hides the prepaid option. A negative balance leaves
                        // its visibility as it was.
                        if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getCardBalance() == 0) {
                            llPrepaidCardLayout.setVisibility(View.GONE);
                        }
                        rlCashLayout.setVisibility(View.GONE);
                        BackSeatStatus.statusMsg = "Payment Selection";
                        // The prompt is skipped once when btnPaymentType1 asked for this screen,
                        // and the flag is reset so the next call speaks again.
                        if (!isAutoClickPaymentMethodCall) {
                            StaticFunctions.normalTextToSpeech(getString(R.string.payment_select_payment_method));
                        } else {
                            isAutoClickPaymentMethodCall = false;
                        }
                    }
                    rlTipLayout.setVisibility(View.GONE);
                    rlPaymentTypesLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            String error = "[Exception in TripPaymentFragment:showPaymentSelection] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
        }
    }

    /**
     * Fills the three preset tip buttons with amounts based on the fare, and the Other button with
     * the current custom tip. When tip1 is "0%", the presets are relabelled 15%, 20% and 25% and
     * their layouts are disabled.
     */
    public void calculateTip() {
        try {
            // A "0%" preset turns off the preset choices. Their amounts are still computed below
            // from the replacement labels, so the layout shows them.
            if (StaticDeclarations.tip1.equalsIgnoreCase("0%")) {
                btnTip1.setText("15%");
                btnTip2.setText("20%");
                btnTip3.setText("25%");

                llBtnTip1.setEnabled(false);
                llBtnTip1.setClickable(false);

                llBtnTip2.setEnabled(false);
                llBtnTip2.setClickable(false);

                llBtnTip3.setEnabled(false);
                llBtnTip3.setClickable(false);
            } else {
                // Only enabled is restored here. Clickable is left as it is, so a layout that was
                // set unclickable earlier is not switched back to clickable by this method.
                llBtnTip1.setEnabled(true);
                llBtnTip2.setEnabled(true);
                llBtnTip3.setEnabled(true);
            }

            // Returns early before any amount math if the amount labels are not bound.
            if (tvBtnTip1 == null || tvBtnTip2 == null || tvBtnTip3 == null || tvOtherTip == null) {
                return;
            }

            // Fare-only base. For a pre-pay trip it is the pre-pay amount plus the current extra.
            // Otherwise it is FARE_UPDATE parsed as a number, with 0.00 when the text does not
            // parse, minus DISCOUNT. For example, "22.50" minus 2.50 gives 20.00.
            double fareBetweenPickDropOff;
            if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                fareBetweenPickDropOff = StaticDeclarations.tripData.getPrePaySaleAmount() + StaticDeclarations.tripData.getCurrentExtra();
            } else {
                fareBetweenPickDropOff = Utils.tryParseDouble(StaticDeclarations.FARE_UPDATE, 0.00) - StaticDeclarations.DISCOUNT;
            }
            // Rounds the base to cents through a US-locale string, so 12.3456 becomes 12.35 before
            // any percentage is applied.
            fareBetweenPickDropOff = Double.parseDouble(String.format(Locale.US, "%.2f", fareBetweenPickDropOff));

            double totalFare;
            if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                totalFare = StaticDeclarations.tripData.getPrePaySaleAmount() + StaticDeclarations.tripData.getCurrentExtra();
            } else {
                // Full-fare base: TOTAL_FARE without the current TIP. With TOTAL_FARE 23.00 and
                // TIP 3.00 the base is 20.00, so the tip already in the total is not tipped on.
                totalFare = StaticDeclarations.TOTAL_FARE - StaticDeclarations.TIP;
            }
            totalFare = Double.parseDouble(String.format(Locale.US, "%.2f", totalFare));


            // The percentage is the label text before "%". With a base of 20.00 and label "15%",
            // this gives 20.00 * 15 / 100 = 3.00, displayed with the currency symbol.
            // CalculateTipByFareOnly chooses between the two bases computed above.
            tvBtnTip1.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter((StaticDeclarations.CalculateTipByFareOnly ? fareBetweenPickDropOff : totalFare) * (Float.parseFloat(btnTip1.getText().toString().split("%")[0])) / 100)));
            tvBtnTip2.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter((StaticDeclarations.CalculateTipByFareOnly ? fareBetweenPickDropOff : totalFare) * (Float.parseFloat(btnTip2.getText().toString().split("%")[0])) / 100)));
            tvBtnTip3.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter((StaticDeclarations.CalculateTipByFareOnly ? fareBetweenPickDropOff : totalFare) * (Float.parseFloat(btnTip3.getText().toString().split("%")[0])) / 100)));

            // Other shows the stored TIP only when the trip's tip state is "Other". Otherwise it
            // shows the literal text "$$$".
            if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTipState().equalsIgnoreCase("Other")) {
                tvOtherTip.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter(StaticDeclarations.TIP)));
            } else {
                tvOtherTip.setText("$$$");
            }

        } catch (Exception e) {
            StaticFunctions.showToast("[Exception in TripPaymentFragment:calculateTip] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
        }
    }

    /**
     * Takes backgrounds in the order tip1, tip2, tip3, Other. setBackground is used from API 16
     * (JELLY_BEAN) on, and the older setBackgroundDrawable call is used below that.
     */
    private void tipButtonDrawable(int res1, int res2, int res3, int res4) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                llBtnTip1.setBackground(ContextCompat.getDrawable(getActivity(), res1));
                llBtnTip2.setBackground(ContextCompat.getDrawable(getActivity(), res2));
                llBtnTip3.setBackground(ContextCompat.getDrawable(getActivity(), res3));
                llBtnTipOther.setBackground(ContextCompat.getDrawable(getActivity(), res4));

            } else {
                llBtnTip1.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), res1));
                llBtnTip2.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), res2));
                llBtnTip3.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), res3));
                llBtnTipOther.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), res4));
            }

        } catch (Exception e) {
            StaticFunctions.showToast("[Exception in TripPaymentFragment:tipButtonDrawable] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            // Publishes this attached instance as the shared one, so getInstance returns the
            // fragment whose views are live.
            tripPaymentFragment = this;

        } catch (Exception e) {
            StaticFunctions.showToast("[Exception in TripPaymentFragment:onAttach] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();
            // Clears the shared reference. A later getInstance call builds a new fragment instead
            // of returning this detached one.
            tripPaymentFragment = null;

        } catch (Exception e) {
            StaticFunctions.showToast("[Exception in TripPaymentFragment:onDetach] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
        }
    }

    /**
     * Looks up every view this fragment uses in the inflated layout. Tip button 2 uses the id
     * llbtnTip2, in lower case, and the matching case in guiEvents uses the same id.
     */
    private void initializeUXVariables(View view) {
        try {
            rlPaymentTypesLayout = view.findViewById(R.id.rlPaymentTypesLayout);
            rlCashLayout = view.findViewById(R.id.rlCashLayout);
            rlTipLayout = view.findViewById(R.id.rlTipLayout);
            llCashButtonLayout = view.findViewById(R.id.llCashButtonLayout);
            llCreditCardLayout = view.findViewById(R.id.llCreditCardLayout);
            llPrepaidCardLayout = view.findViewById(R.id.llPrepaidCreditCardLayout);
            ivPrepaidCard = view.findViewById(R.id.ivPrepaidCard);
            btnPaymentType1 = view.findViewById(R.id.btnPaymentType1);
            btnDone2 = view.findViewById(R.id.btnDone2);
            btnSplitPayment = view.findViewById(R.id.btnSplitPayment);
            tvCashTitle = view.findViewById(R.id.tvCashTitle);
            tvTotalLbl1 = view.findViewById(R.id.tvTotalLbl1);
            tvTotalVal1 = view.findViewById(R.id.tvTotalVal1);
            tvTotalVal2 = view.findViewById(R.id.tvTotalVal2);

            llBtnTip1 = view.findViewById(R.id.llBtnTip1);
            llBtnTip2 = view.findViewById(R.id.llbtnTip2);
            llBtnTip3 = view.findViewById(R.id.llBtnTip3);
            llBtnTipOther = view.findViewById(R.id.rlBtnTipOther);

            btnTip1 = view.findViewById(R.id.btnTip1);
            btnTip2 = view.findViewById(R.id.btnTip2);
            btnTip3 = view.findViewById(R.id.btnTip3);

            tvBtnTip1 = view.findViewById(R.id.tvBtnTip1);
            tvBtnTip2 = view.findViewById(R.id.tvBtnTip2);
            tvBtnTip3 = view.findViewById(R.id.tvBtnTip3);
            tvOtherTip = view.findViewById(R.id.tvOtherTip);
            tvVoucher = view.findViewById(R.id.tvVoucher);

            // Listeners are attached only after all lookups succeed. An exception during lookup
            // skips them and leaves the screen without handlers.
            clickListener();

        } catch (Exception e) {
            String error = "[Exception in TripPaymentFragment:initializeUXVariables] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }

    /**
     * Registers this fragment as both click and long-click listener on every control. guiEvents
     * then decides which gesture acts and which one speaks.
     */
    private void clickListener() {
        try {
            llCashButtonLayout.setOnClickListener(this);
            llCreditCardLayout.setOnClickListener(this);
            llPrepaidCardLayout.setOnClickListener(this);
            btnPaymentType1.setOnClickListener(this);
            btnDone2.setOnClickListener(this);
            btnSplitPayment.setOnClickListener(this);

            llBtnTip1.setOnClickListener(this);
            llBtnTip2.setOnClickListener(this);
            llBtnTip3.setOnClickListener(this);
            llBtnTipOther.setOnClickListener(this);

            llCashButtonLayout.setOnLongClickListener(this);
            llCreditCardLayout.setOnLongClickListener(this);
            llPrepaidCardLayout.setOnLongClickListener(this);
            btnPaymentType1.setOnLongClickListener(this);
            btnDone2.setOnLongClickListener(this);
            btnSplitPayment.setOnLongClickListener(this);

            llBtnTip1.setOnLongClickListener(this);
            llBtnTip2.setOnLongClickListener(this);
            llBtnTip3.setOnLongClickListener(this);
            llBtnTipOther.setOnLongClickListener(this);

        } catch (Exception e) {
            String error = "[Exception in TripPaymentFragment:clickListener] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // Accessibility mode swaps gestures. There a short click only speaks the control's
            // description and a long click acts. Outside it, a short click acts and a long click
            // speaks.
            if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                guiEvents(view, false);
            } else {
                guiEvents(view, true);
            }
        } catch (Exception e) {
            String error = "[Exception in TripPaymentFragment:onClick] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long press, so no ordinary click is delivered after it.
        if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
            guiEvents(view, true);
        } else {
            guiEvents(view, false);
        }
        return true;
    }

    /**
     * Handles one gesture by view id. When isClick is false, most cases only speak a description
     * through accessibility speech, and the remaining cases change tip, payment or keypad state.
     * Ids with no case are ignored.
     */
    private void guiEvents(View view, boolean isClick) {
        try {
            switch (view.getId()) {
                case R.id.llBtnTip1:
                    if (isClick) {
                        try {
                            tipButtonDrawable(R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow);
                            // Reads the amount back from the label calculateTip filled in and
                            // rounds it to whole cents. "$3.00" parses to 3.0, becomes 300 and is
                            // stored as TIP 3.00.
                            long amount = Math.round(StaticDeclarations.currencyFormat.parse(tvBtnTip1.getText().toString()).doubleValue() * 100);
                            StaticDeclarations.TIP = amount / 100.0;
                            StaticDeclarations.tripData.setTipState(StaticDeclarations.tip1);
                            StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                            StaticDeclarations.isUserSelectedTip = true;
                            // Order matters. The tip is saved and reported, and the trip detail is
                            // refreshed, before showPaymentSelection recomputes charges that
                            // include TIP.
                            sendTipUpdateToFrontSeat();
                            TripDetailFragment.getInstance().updateTripDetail();
                            showPaymentSelection();
                        } catch (Exception e) {
                            StaticFunctions.showToast("[Exception in TripPaymentFragment:btnTip1] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
                        }
                    } else {
                        // The spoken text is the tip label followed by the resource
                        // payment_tip1_value. Buttons 2 and 3 use the same resource.
                        StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.tip1 + getString(R.string.payment_tip1_value));
                    }
                    break;

                case R.id.llbtnTip2:
                    if (isClick) {
                        try {
                            tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow);
                            long amount = Math.round(StaticDeclarations.currencyFormat.parse(tvBtnTip2.getText().toString()).doubleValue() * 100);
                            StaticDeclarations.TIP = amount / 100.0;
                            StaticDeclarations.tripData.setTipState(StaticDeclarations.tip2);
                            StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                            StaticDeclarations.isUserSelectedTip = true;
                            sendTipUpdateToFrontSeat();
                            TripDetailFragment.getInstance().updateTripDetail();
                            showPaymentSelection();
                        } catch (Exception e) {
                            StaticFunctions.showToast("[Exception in TripPaymentFragment:btnTip2] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
                            e.printStackTrace();
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.tip2 + getString(R.string.payment_tip1_value));
                    }
                    break;

                case R.id.llBtnTip3:
                    if (isClick) {
                        try {
                            tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow);
                            long amount = Math.round(StaticDeclarations.currencyFormat.parse(tvBtnTip3.getText().toString()).doubleValue() * 100);
                            StaticDeclarations.TIP = amount / 100.0;
                            StaticDeclarations.tripData.setTipState(StaticDeclarations.tip3);
                            StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                            StaticDeclarations.isUserSelectedTip = true;
                            sendTipUpdateToFrontSeat();
                            TripDetailFragment.getInstance().updateTripDetail();
                            showPaymentSelection();
                        } catch (Exception e) {
                            StaticFunctions.showToast("[Exception in TripPaymentFragment:btnTip3] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.tip3 + getString(R.string.payment_tip1_value));
                    }
                    break;

                // Other highlights its own button and opens the keypad dialog. The tip itself
                // changes only when btnEnter is pressed.
                case R.id.rlBtnTipOther:
                    if (isClick) {
                        tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green);
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_dialog));
                        showCustomTipDialog();

                    } else {
                        StaticFunctions.accessibilityTextToSpeech("Other button, long click to edit tip.");
                    }
                    break;

                case R.id.llCashButtonLayout:
                    if (isClick) {
                        // On a pre-pay trip, cash does not take payment here. The screen returns
                        // to the home fragment.
                        if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                            MainActivity.getInstance().showFragment(HomeFragment.TAG);
                        } else {
                            cashButtonClicked();
                            sendPaymentMethodToFrontSeat(StaticDeclarations.selectedPaymentMethod);
                            // On builds with Allow_USB_Support and no ITC_DIM_ADDRESS, the receipt
                            // opens at once with the trip's confirmation number, or "-1" when
                            // there is no trip. Otherwise a non-card, payment-complete message
                            // carrying DUE_AMOUNT is sent to the front seat.
                            if (BuildConfig.Allow_USB_Support && AppConstants.ITC_DIM_ADDRESS == null) {
                                showPaymentReceipt(StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1", "");
                            } else {
                                sendPaymentProcessingToFrontSeat(false, true, 0.0, 0.0, StaticDeclarations.DUE_AMOUNT, "", StaticDeclarations.tripData.getCardExpiry(), StaticDeclarations.tripData.getPaymentMethod(), "Cash", "0", "", "");
                            }
                        }

                    } else {
                        StaticFunctions.accessibilityTextToSpeech("Cash button, long click to activate");
                    }
                    break;

                case R.id.llCreditCardLayout:
                    if (isClick) {
                        // Goes ahead when no credit request is in progress, or when the swipe
                        // overlay is already hidden. That allows a new attempt after an earlier
                        // one was dismissed.
                        if (!StaticDeclarations.IS_CREDIT_CARD_REQUEST || MainActivity.getInstance().swipeOverlay.getVisibility() == View.GONE) {
                            rlPaymentTypesLayout.setVisibility(View.GONE);
                            MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                            rlCashLayout.setVisibility(View.VISIBLE);
                            tvCashTitle.setText(getString(R.string.amount_to_pay_with_credit_card));
                            tvTotalLbl1.setText(getString(R.string.dialog_charge_credit_amount_title));
                            // A split amount set in AMOUNT_TO_CHARGE takes precedence. When it is
                            // 0, the full DUE_AMOUNT is displayed.
                            tvTotalVal1.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.AMOUNT_TO_CHARGE > 0.0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT));
                            tvTotalVal2.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.AMOUNT_TO_CHARGE > 0.0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT));
                            // Credit and prepaid requests exclude each other. Resetting
                            // isSessionRenewed makes payWithCard go through session maintenance
                            // before it can start a sale.
                            StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                            StaticDeclarations.IS_CREDIT_CARD_REQUEST = true;
                            StaticDeclarations.isSessionRenewed = false;
                            StaticDeclarations.cardType = "Credit";
                            StaticDeclarations.selectedPaymentMethod = "Credit";
                            sendPaymentMethodToFrontSeat(StaticDeclarations.selectedPaymentMethod);
                            BackSeatStatus.statusMsg = "Credit Card selected";
                            payWithCard();
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech("Credit/Debit card button, long click to activate");
                    }
                    break;

                case R.id.llPrepaidCreditCardLayout:
                    if (isClick) {
                        // Like credit, a new prepaid attempt is allowed when none is in progress
                        // or when the swipe overlay is hidden.
                        if (!StaticDeclarations.IS_PREPAID_CARD_REQUEST || MainActivity.getInstance().swipeOverlay.getVisibility() == View.GONE) {
                            rlCashLayout.setVisibility(View.GONE);
                            rlPaymentTypesLayout.setVisibility(View.VISIBLE);
                            rlTipLayout.setVisibility(View.GONE);
                            StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                            StaticDeclarations.IS_PREPAID_CARD_REQUEST = true;
                            StaticDeclarations.isSessionRenewed = false;
                            // The card type comes from the earlier successful inquiry. The front
                            // seat is sent the trip's payment method, not the "Credit" stored in
                            // selectedPaymentMethod.
                            StaticDeclarations.cardType = StaticDeclarations.InQuirySuccessCardType;
                            StaticDeclarations.selectedPaymentMethod = "Credit";
                            sendPaymentMethodToFrontSeat(StaticDeclarations.tripData.getPaymentMethod());
                            BackSeatStatus.statusMsg = StaticDeclarations.InQuirySuccessCardType + " used for initial swipe";
                            MainActivity.getInstance().decryptedTrackDataRequest(StaticDeclarations.InQuirySuccessCardType);
                        }

                    } else {
                        StaticFunctions.accessibilityTextToSpeech("Prepaid ride card button, long click to activate");
                    }
                    break;


                case R.id.btnDone2:
                    if (isClick) {
                        showPaymentSelection();
                    } else {
                        StaticFunctions.accessibilityTextToSpeech("Done button, long click to activate");
                    }
                    break;

                case R.id.btnSplitPayment:
                    if (isClick) {
                        showPostSplitPaymentDialog();
                    } else {
                        StaticFunctions.accessibilityTextToSpeech("Split Payment button, long click to activate");
                    }
                    break;

                case R.id.btnPaymentType1:
                    if (isClick) {
                        rlCashLayout.setVisibility(View.GONE);
                        StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                        MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                        // Marks this return to the selection screen as automatic, so
                        // showPaymentSelection skips its spoken prompt once.
                        isAutoClickPaymentMethodCall = true;
                        showPaymentSelection();
                    } else {
                        StaticFunctions.accessibilityTextToSpeech("Payment method button, long click to activate");
                    }
                    break;

                // Closing the tip dialog nulls it, so the next Other press rebuilds it. The field
                // text is reset to zero, and TIP keeps its earlier value.
                case R.id.iv_close:
                    if (isClick) {
                        tipDialog.dismiss();
                        tipDialog = null;
                        etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + "0.00");
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_cancel));
                    }
                    break;

                case R.id.btnEnter:
                    try {
                        if (!isClick) {
                            StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_done));
                        } else {
                            // Keeps the tip in effect before this entry. It is used to restore TIP
                            // if the new value is rejected, and it is subtracted from TOTAL_FARE
                            // for the percentage limit.
                            double tipInTotalFare = StaticDeclarations.TIP;
                            if (etTipDialogVal.getText().toString().isEmpty()) {
                                return;

                            } else {
                                // A text of one character or less is not parsed, so TIP keeps its
                                // earlier value and is checked again below.
                                if (etTipDialogVal.getText().toString().length() > 1) {
                                    long amount = Math.round(StaticDeclarations.currencyFormat.parse(etTipDialogVal.getText().toString()).doubleValue() * 100);
                                    StaticDeclarations.TIP = amount / 100.0;
                                }
                            }
                            if (StaticDeclarations.TIP > 0) {
                                boolean isSetTip = true;

                                // A percentage limit is measured against the same base
                                // calculateTip uses. With TOTAL_FARE 33.00 that includes a
                                // previous tip of 3.00, the base is 30.00, and a 20 percent limit
                                // allows 6.00.
                                if (StaticDeclarations.tripData.isMaxTipInPercentage()) {
                                    double fareForTip;
                                    if (StaticDeclarations.CalculateTipByFareOnly)
                                        fareForTip = Utils.tryParseDouble(StaticDeclarations.FARE_UPDATE, 0.00) - StaticDeclarations.DISCOUNT;
                                    else
                                        fareForTip = StaticDeclarations.TOTAL_FARE - tipInTotalFare;

                                    double maxTip = Double.valueOf(String.format(Locale.US, "%.2f", (fareForTip * StaticDeclarations.tripData.getMaxTip()) / 100));

                                    // An entry above the limit, such as 7.00 against 6.00, shows
                                    // the limit, leaves the dialog open and restores the earlier
                                    // TIP.
                                    if (StaticDeclarations.TIP > (maxTip)) {
                                        String msg = "Entered Tip Amount is greater than Allowed Tip Amount: " + StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", maxTip);
                                        MainActivity.getInstance().showCustomToast(msg, -1, true);
                                        isSetTip = false;
                                    }
                                } else {
                                    // When the limit is not a percentage, getMaxTip is compared
                                    // directly as an amount, for example 7.00 against a maximum of
                                    // 5.00.
                                    if (StaticDeclarations.TIP > StaticDeclarations.tripData.getMaxTip()) {
                                        String msg = "Entered Tip Amount is greater than Allowed Tip Amount: " + StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", StaticDeclarations.tripData.getMaxTip());
                                        MainActivity.getInstance().showCustomToast(msg, -1, true);
                                        isSetTip = false;
                                    }
                                }
                                // An accepted tip is stored as state "Other", saved and reported.
                                // The dialog is then closed and nulled before payment selection
                                // picks up the new total.
                                if (isSetTip) {
                                    StaticDeclarations.tripData.setTipState("Other");
                                    StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                                    StaticDeclarations.isUserSelectedTip = true;
                                    sendTipUpdateToFrontSeat();
                                    TripDetailFragment.getInstance().updateTripDetail();
                                    etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + "0.00");
                                    tipDialog.dismiss();
                                    tipDialog = null;
                                    showPaymentSelection();
                                } else {
                                    StaticDeclarations.TIP = tipInTotalFare;
                                }
                            } else {        //no tip entered: clear the tip
                                tipDialog.dismiss();
                                tipDialog = null;
                                StaticDeclarations.TIP = 0.0;
                                // The empty state matches no button, so the tip screen paints all
                                // buttons yellow and calculateTip shows "$$$" for Other.
                                StaticDeclarations.tripData.setTipState("");
                                StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                                sendTipUpdateToFrontSeat();
                                TripDetailFragment.getInstance().updateTripDetail();
                                etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + "0.00");
                                showPaymentSelection();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Digit keys append their own button text. The field's text watcher then shifts
                // the digits into a currency amount.
                case R.id.btn1:
                    if (isClick) {
                        etTipDialogVal.append(btn1.getText().toString());
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val1));
                    }
                    break;
                case R.id.btn2:
                    if (isClick) {
                        etTipDialogVal.append(btn2.getText().toString());
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val2));
                    }
                    break;
                case R.id.btn3:
                    if (isClick) {
                        etTipDialogVal.append(btn3.getText().toString());
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val3));
                    }
                    break;
                case R.id.btn4:
                    if (isClick) {
                        etTipDialogVal.append(btn4.getText().toString());
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val4));
                    }
                    break;
                case R.id.btn5:
                    if (isClick) {
                        etTipDialogVal.append(btn5.getText().toString());
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val5));
                    }
                    break;
                case R.id.btn6:
                    if (isClick) {
                        etTipDialogVal.append(btn6.getText().toString());
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val6));
                    }
                    break;
                case R.id.btn7:
                    if (isClick) {
                        etTipDialogVal.append(btn7.getText().toString());
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val7));
                    }
                    break;
                case R.id.btn8:
                    if (isClick) {
                        etTipDialogVal.append(btn8.getText().toString());
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val8));
                    }
                    break;
                case R.id.btn9:
                    if (isClick) {
                        etTipDialogVal.append(btn9.getText().toString());
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val9));
                    }
                    break;
                case R.id.btnZero:
                    if (isClick) {
                        etTipDialogVal.append(btnZero.getText().toString());
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val0));
                    }
                    break;
                case R.id.btnDot:
                    if (isClick) {
                        // Only one decimal point is accepted. A second one is refused with a
                        // toast, and the text is left unchanged.
                        if (etTipDialogVal.getText().toString().contains(".")) {
                            StaticFunctions.showToast("second decimal not allowed", Toast.LENGTH_LONG);
                        } else {
                            etTipDialogVal.append(btnDot.getText().toString());
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_dot));
                    }
                    break;
                case R.id.btnClear:
                    if (isClick) {
                        String value = etTipDialogVal.getText().toString();

                        // Backspace removes the last character only while more than one remains,
                        // and speaks what was removed. The watcher then reformats the rest, so
                        // "$1.50" becomes "$1.5" and is shown as 0.15 in currency form.
                        if (value.length() > 1) {
                            String removed = value.substring(value.length() - 1);
                            StaticFunctions.accessibilityTextToSpeech(removed + ", removed,");
                            value = value.substring(0, value.length() - 1);
                            etTipDialogVal.setText(value);
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_clear));
                    }
                    break;
            }

        } catch (Exception e) {
            String error = "[Exception in TripPaymentFragment:guiEvents] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }

    /**
     * Switches to the cash panel, shows the due balance as the total, and marks cash as the
     * selected method. Both card request flags are cleared, so any pending card flow is no longer
     * treated as in progress.
     */
    public void cashButtonClicked() {
        try {
            rlPaymentTypesLayout.setVisibility(View.GONE);
            MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
            rlCashLayout.setVisibility(View.VISIBLE);
            tvCashTitle.setText(getString(R.string.payment_please_provide_cash_payment_to_your_driver));
            tvTotalLbl1.setText(getString(R.string.payment_receipt_total_fare));
            tvTotalVal1.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));
            tvTotalVal2.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));

            StaticDeclarations.BALANCE_DUE_FOR_ICABBI = StaticDeclarations.DUE_AMOUNT;
            StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
            StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
            StaticDeclarations.cardType = "Cash";
            StaticDeclarations.selectedPaymentMethod = "Cash";
            BackSeatStatus.statusMsg = "Cash selected";
            // Recomputes DUE_AMOUNT from TOTAL_FARE and PAID_AMOUNT and saves the trip, so the
            // cash screen and the trip detail agree.
            setPaymentAmount();

        } catch (Exception e) {
            String error = "[Exception in TripPaymentFragment:cashButtonClicked] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }

    /**
     * Opens a dialog for charging part of the balance by card. The typed amount is kept as a
     * two-decimal number as the user types, and OK sends it through the credit option.
     */
    private void showPostSplitPaymentDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View v = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_charge_credit_amount, null);

                    // Any dialog from an earlier call is dismissed before a new one replaces the
                    // field.
                    if (postSplitPaymentDialog != null && postSplitPaymentDialog.isShowing())
                        postSplitPaymentDialog.dismiss();

                    postSplitPaymentDialog = new Dialog(getActivity());
                    postSplitPaymentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    postSplitPaymentDialog.setContentView(v);

                    etAmountToCharge = v.findViewById(R.id.et_amount_to_charge);
                    etAmountToCharge.addTextChangedListener(new TextWatcher() {
                        // Alternates on each call. The first call rewrites the text, and the
                        // nested call triggered by that setText only flips the flag back. That
                        // stops endless recursion and lets each user edit be reformatted once.
                        private boolean isAmountTxtChange = true;

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            try {
                                if (editable.length() > 0) {
                                    String txt = editable.toString();
                                    // Removes the last decimal point so the digits can be shifted.
                                    // Typing 5 after "12.34" gives "12.345", which becomes "12345"
                                    // and then "123.45".
                                    if (txt.contains(".")) {
                                        txt = txt.substring(0, txt.lastIndexOf('.')) + txt.substring(txt.lastIndexOf('.') + 1);
                                    }
                                    String tempStr = "";
                                    // Drops one leading zero. Typing 3 after "0.12" gives "0123",
                                    // which becomes "123" and then "1.23".
                                    if (txt.length() > 0 && txt.charAt(0) == '0') {
                                        for (int i = 1; i < txt.length(); i++) {
                                            tempStr += txt.charAt(i);
                                        }
                                        txt = tempStr;
                                    }
                                    // Places the point two digits from the right. One digit gives
                                    // "0.0d", two give "0.dd", and no digits give "0.00". Deleting
                                    // from "1.23" gives "12", which becomes "0.12".
                                    if (txt.length() == 1) {
                                        txt = "0.0" + txt;
                                    } else if (txt.length() == 2) {
                                        txt = "0." + txt;

                                    } else if (txt.length() > 2) {
                                        txt = txt.substring(0, txt.length() - 2) + "." + txt.substring(txt.length() - 2);

                                    } else {
                                        txt = "0.00";
                                    }
                                    if (isAmountTxtChange) {
                                        isAmountTxtChange = false;
                                        etAmountToCharge.setText(txt);
                                        etAmountToCharge.setSelection(txt.length());
                                    } else {
                                        isAmountTxtChange = true;
                                    }

                                } else {
                                    // An emptied field is refilled with "0.00". The append
                                    // triggers the watcher again, and that pass reformats it to
                                    // "0.00".
                                    editable.append("0.00");
                                }
                            } catch (NumberFormatException e) {
                                StaticFunctions.showToast("[Exception in TripPaymentFragment:showPostSplitPaymentDialog] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
                            }
                        }
                    });

                    final Button btnOk = v.findViewById(R.id.charge_amount_btn_ok_dialog);
                    final Button btnCancel = v.findViewById(R.id.charge_amount_btn_cancel_dialog);

                    // Starts from the due balance. The watcher reformats it once, so 20.00 stays
                    // "20.00".
                    etAmountToCharge.setText(String.format(Locale.US, "%.2f", StaticDeclarations.DUE_AMOUNT));
                    etAmountToCharge.setTransformationMethod(null);  // this is used for replace dots with type1 values
                    etAmountToCharge.selectAll();
                    etAmountToCharge.setSelection(etAmountToCharge.getText().length()); //set cursor at end
                    // The selection runs from the end of the text back to 0 and so covers all of
                    // it. The next digit typed replaces it, and the watcher turns 5 into "0.05".
                    etAmountToCharge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            etAmountToCharge.requestFocus();
                            etAmountToCharge.clearFocus();
                            etAmountToCharge.setSelection(etAmountToCharge.getText().length(), 0);
                        }
                    });//Highlight text on initial focus

                    // OK accepts an amount up to DUE_AMOUNT, or any amount on a pre-pay trip. It
                    // stores the amount in AMOUNT_TO_CHARGE and presses the credit option, which
                    // then shows and charges that amount instead of the full balance.
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                double amountToBeCharged;
                                // Text that starts with "$" is parsed with currencyFormat.
                                // Anything else is read as a plain decimal number.
                                if (etAmountToCharge.getText().toString().startsWith("$")) {
                                    amountToBeCharged = StaticDeclarations.currencyFormat.parse(etAmountToCharge.getText().toString()).doubleValue();
                                } else {
                                    amountToBeCharged = Double.valueOf(etAmountToCharge.getText().toString());
                                }

                                if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0 || amountToBeCharged <= StaticDeclarations.DUE_AMOUNT) {
                                    StaticDeclarations.AMOUNT_TO_CHARGE = amountToBeCharged;
                                    MainActivity.getInstance().inputMethodManager.hideSoftInputFromWindow(btnOk.getWindowToken(), 0);
                                    llCreditCardLayout.performClick();

                                } else {
                                    MainActivity.getInstance().showCustomToast("You can not charge more than due amount", -1, true);
                                }
                                // The dialog closes whether the amount was accepted or refused
                                // with the "more than due amount" toast.
                                postSplitPaymentDialog.dismiss();
                            } catch (ParseException e) {
                                StaticFunctions.showToast("[Exception in TripPaymentFragment:showPostSplitPaymentDialog] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
                                postSplitPaymentDialog.dismiss();
                            }
                        }
                    });

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel clears any split amount, so later screens fall back to
                            // DUE_AMOUNT. On a pre-pay trip it also drops the pre-pay amount and
                            // returns home, unless MainActivity's isMeterON is 2.
                            StaticDeclarations.AMOUNT_TO_CHARGE = 0;

                            if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                                StaticDeclarations.tripData.setPrePaySaleAmount(0);
                                if (MainActivity.getInstance().isMeterON != 2) {
                                    MainActivity.getInstance().showFragment(HomeFragment.TAG);
                                }
                            }
                            MainActivity.getInstance().inputMethodManager.hideSoftInputFromWindow(btnCancel.getWindowToken(), 0);
                            postSplitPaymentDialog.dismiss();
                        }
                    });
                    postSplitPaymentDialog.show();

                } catch (Exception e) {
                    StaticFunctions.showToast("[Exception in TripPaymentFragment:showPostSplitPaymentDialog] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Opens the custom-tip keypad dialog, building it only the first time or after it was nulled.
     * Each open reloads the field from the current TIP.
     */
    private void showCustomTipDialog() {
        try {
            if (tipDialog == null) {
                tipDialog = new Dialog(getActivity());
                tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                tipDialog.setContentView(R.layout.dialog_tip);
                tipDialog.setCancelable(false);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                // The dialog covers 90 percent of each screen side. On a 1280 x 800 display that
                // is 1152 x 720 pixels.
                int width = (int) (displaymetrics.widthPixels * 0.90);
                int height = (int) (displaymetrics.heightPixels * 0.90);
                if (tipDialog.getWindow() != null) {
                    tipDialog.getWindow().setLayout(width, height);
                }

                etTipDialogVal = tipDialog.findViewById(R.id.etTipDialogVal);

                btn1 = tipDialog.findViewById(R.id.btn1);
                btn2 = tipDialog.findViewById(R.id.btn2);
                btn3 = tipDialog.findViewById(R.id.btn3);
                btn4 = tipDialog.findViewById(R.id.btn4);
                btn5 = tipDialog.findViewById(R.id.btn5);
                btn6 = tipDialog.findViewById(R.id.btn6);
                btn7 = tipDialog.findViewById(R.id.btn7);
                btn8 = tipDialog.findViewById(R.id.btn8);
                btn9 = tipDialog.findViewById(R.id.btn9);
                btnZero = tipDialog.findViewById(R.id.btnZero);
                btnDot = tipDialog.findViewById(R.id.btnDot);
                btnClear = tipDialog.findViewById(R.id.btnClear);
                ImageView ivClose = tipDialog.findViewById(R.id.iv_close);
                btnEnter = tipDialog.findViewById(R.id.btnEnter);

                // Keypad keys, the field, close and enter all route to this fragment's onClick and
                // onLongClick, so guiEvents handles them by id.
                etTipDialogVal.setOnClickListener(this);

                btn1.setOnClickListener(this);
                btn2.setOnClickListener(this);
                btn3.setOnClickListener(this);
                btn4.setOnClickListener(this);
                btn5.setOnClickListener(this);
                btn6.setOnClickListener(this);
                btn7.setOnClickListener(this);
                btn8.setOnClickListener(this);
                btn9.setOnClickListener(this);
                btnZero.setOnClickListener(this);
                btnDot.setOnClickListener(this);
                btnClear.setOnClickListener(this);
                ivClose.setOnClickListener(this);
                btnEnter.setOnClickListener(this);

                etTipDialogVal.setOnLongClickListener(this);

                btn1.setOnLongClickListener(this);
                btn2.setOnLongClickListener(this);
                btn3.setOnLongClickListener(this);
                btn4.setOnLongClickListener(this);
                btn5.setOnLongClickListener(this);
                btn6.setOnLongClickListener(this);
                btn7.setOnLongClickListener(this);
                btn8.setOnLongClickListener(this);
                btn9.setOnLongClickListener(this);
                btnZero.setOnLongClickListener(this);
                btnDot.setOnLongClickListener(this);
                btnClear.setOnLongClickListener(this);
                ivClose.setOnLongClickListener(this);
                btnEnter.setOnLongClickListener(this);

                etTipDialogVal.addTextChangedListener(new TextWatcher() {
                    private boolean isTipTxtChange = true;

                    // Labels the enter key "Done" for a positive amount and "Skip" for zero. A
                    // Skip press takes the clear-tip branch in guiEvents.
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            double amount = StaticDeclarations.currencyFormat.parse(s.toString()).doubleValue();
                            if (amount > 0) {
                                btnEnter.setText("Done");
                            } else {
                                btnEnter.setText("Skip");
                            }

                        } catch (ParseException e) {
                            StaticFunctions.showToast("[Exception in TripPaymentFragment:showCustomTipDialog:onTextChanged:Parsing Error] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        try {
                            if (editable.length() > 0) {
                                String txt = editable.toString();
                                // Removes the currency prefix, by its length, together with the
                                // last point. Typing 7 after "$1.50" gives "$1.507", which becomes
                                // "1507" and then "15.07".
                                if (txt.contains(".")) {
                                    txt = txt.substring(StaticDeclarations.CURRENCY_SYMBOL.length(), txt.lastIndexOf('.')) + txt.substring(txt.lastIndexOf('.') + 1);
                                }
                                String tempStr = "";
                                if (txt.length() > 0 && txt.charAt(0) == '0') {
                                    for (int i = 1; i < txt.length(); i++) {
                                        tempStr += txt.charAt(i);
                                    }
                                    txt = tempStr;
                                }
                                if (txt.length() == 1) {
                                    txt = "0.0" + txt;
                                } else if (txt.length() == 2) {
                                    txt = "0." + txt;

                                } else if (txt.length() > 2) {
                                    txt = txt.substring(0, txt.length() - 2) + "." + txt.substring(txt.length() - 2, txt.length());

                                } else {
                                    txt = "0.00";
                                }
                                // Same alternating guard as the split-amount field. Only the first
                                // pass rewrites the text, and the nested call from setText resets
                                // the flag.
                                if (isTipTxtChange) {
                                    isTipTxtChange = false;
                                    etTipDialogVal.setText(StaticFunctions.formatCurrency(Utils.tryParseDouble(txt, 0.00)));
                                    // Puts the cursor one position past the length of the digit
                                    // string. For "15.07" that is position 6.
                                    etTipDialogVal.setSelection(txt.length() + 1);
                                } else {
                                    isTipTxtChange = true;
                                }
                            } else {
                                // An emptied field is refilled with zero in currency form from
                                // formatCurrency.
                                editable.append(StaticFunctions.formatCurrency(0.00));
                            }
                        } catch (NumberFormatException e) {
                            StaticFunctions.showToast("[Exception in TripPaymentFragment:showCustomTipDialog] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
                        }
                    }
                });

                // Caps the field at seven characters, for example "$999.99". Longer input is cut
                // off before the watcher sees it.
                etTipDialogVal.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
            }

            if (tipDialog != null && !tipDialog.isShowing()) {
                tipDialog.show();
            }

            // Every open shows the current TIP, such as "$3.00", and the watcher reformats it into
            // currency form.
            etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", StaticDeclarations.TIP));

        } catch (Exception e) {
            String error = "[Exception in TripPaymentFragment:showCustomTipDialog] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }

    /**
     * Runs on the UI thread. It copies PAID_AMOUNT onto the trip, derives DUE_AMOUNT, refreshes
     * the amount labels and saves the trip. runOnUiThread runs at once when the caller is already
     * on the UI thread, so DUE_AMOUNT is updated by the time such a caller continues.
     */
    public void setPaymentAmount() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (StaticDeclarations.tripData != null) {
                        StaticDeclarations.tripData.setPaidAmount(StaticDeclarations.PAID_AMOUNT);
                    }

                    // The balance is rounded to whole cents. With TOTAL_FARE 30.00 and PAID_AMOUNT
                    // 10.00, this gives round(2000.0) = 2000, so DUE_AMOUNT is 20.00. The value
                    // goes negative if more than the fare has been paid.
                    long amount = Math.round((StaticDeclarations.TOTAL_FARE - StaticDeclarations.PAID_AMOUNT) * 100);
                    StaticDeclarations.DUE_AMOUNT = amount / 100.0;

                    if (TripDetailFragment.getInstance() != null) {
                        if (TripDetailFragment.getInstance().tvTripDetailAmountPaidLbl != null) {
                            TripDetailFragment.getInstance().tvTripDetailAmountPaidVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.PAID_AMOUNT));
                            TripDetailFragment.getInstance().tvTripDetailBalDueVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));
                            // The charge labels prefer a pending split amount over the full
                            // balance, matching what payWithCard charges.
                            tvTotalVal1.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.AMOUNT_TO_CHARGE > 0.0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT));
                            tvTotalVal2.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.AMOUNT_TO_CHARGE > 0.0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT));
                        }
                    }
                    // Persists the trip after every recomputation, so the stored paid amount
                    // matches the screen.
                    AppSharedPreferences.saveTripData(getActivity(), StaticDeclarations.tripData);

                } catch (Exception e) {
                    StaticFunctions.showToast("[Exception in TripPaymentFragment:setPaymentAmount] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Starts a card sale on the reader when the reader is connected and set up. If the session is
     * not yet renewed, session maintenance is requested and no sale starts. During a battery
     * check, the attempt is retried every 2000 ms.
     */
    public void payWithCard() {
        try {
            if (StaticDeclarations.IS_INGENICO_CONNECTED && StaticDeclarations.IS_SWIPER_SETUP_COMPLETED) {
                if (!StaticDeclarations.isBatteryCheckCall) {
                    StaticDeclarations.ingenicoSdk.onLoadingFinish();
                    StaticDeclarations.ingenicoSdk.ingenicoWaitingDialogFinish();
                    // Set before the sale starts, and cleared again by ingenicoLogResult when a
                    // result arrives.
                    StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = true;

                    // A renewed session shows the swipe overlay with the amount and speaks the
                    // prompt. It then waits 4000 ms before asking the reader for the card.
                    if (StaticDeclarations.isSessionRenewed) {
                        StaticFunctions.setLoudSpeaker(true);
                        MainActivity.getInstance().tvSwipeTitle.setText(Html.fromHtml(getString(R.string.payment_swipe_card_to_pay_for_trip, ", Insert or Tap", " to Pay")));
                        MainActivity.getInstance().swipeOverlay.setVisibility(View.VISIBLE);
                        StaticDeclarations.ingenicoSdk.ingenicoWaitingDialogFinish();
                        MainActivity.getInstance().tvPaymentAmountLbl.setText(getString(R.string.dialog_charge_credit_amount_title));
                        MainActivity.getInstance().tvPaymentAmountVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT));
                        MainActivity.getInstance().llSwipeScreenPaymentLayout.setVisibility(View.VISIBLE);
                        BackSeatStatus.statusMsg = "Ask PAX to Insert, Swipe or Tap to Pay";
                        StaticFunctions.normalTextToSpeech("Swipe, insert, or tap card, after the beep");

                        payWithCardHandler.removeCallbacks(payWithCardRunnable);
                        payWithCardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                payWithCardHandler.removeCallbacks(payWithCardRunnable);
                                if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                                    StaticFunctions.setLoudSpeaker(false);
                                }

                                // Charges the split amount when one is set, otherwise the full
                                // balance, in cents. 28.00 becomes 2800, and a TIP of 3.00 becomes
                                // 300.
                                int amount = ((int) Math.round(((StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT) * 100)));
                                int tip = ((int) Math.round((StaticDeclarations.TIP * 100.0)));
                                // The currency code comes from the shared currency formatter.
                                // Progress and the final result are reported to a new
                                // IngenicoCreditSaleTransactionCallbackImpl.
                                Ingenico.getInstance().payment().processCreditSaleTransactionWithCardReader(StaticDeclarations.ingenicoSdk.getCardSaleTransactionRequest(StaticDeclarations.currencyFormat.getCurrency().getCurrencyCode(), amount, amount, 0, "", tip), new IngenicoCreditSaleTransactionCallbackImpl());
                            }
                        };
                        payWithCardHandler.postDelayed(payWithCardRunnable, 4000);

                    } else {
                        // Without a renewed session, no sale is started. MainActivity's session
                        // maintenance is asked to run instead.
                        MainActivity.getInstance().maintainIngenicoSession();
                    }

                } else {
                    payWithCardHandler.removeCallbacks(payWithCardRunnable);
                    payWithCardRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The retry first clears isSessionRenewed, so the next payWithCard
                            // call goes through session maintenance before it can start a sale.
                            StaticDeclarations.isSessionRenewed = false;
                            payWithCard();
                        }
                    };
                    StaticDeclarations.ingenicoSdk.onLoadingStart("Please wait", true);
                    payWithCardHandler.postDelayed(payWithCardRunnable, 2000);
                }
            } else {
                // A disconnected reader or unfinished setup hands over to MainActivity's
                // connection-or-login handler.
                MainActivity.getInstance().ingenicoConnectionOrLoginIssue();
            }
        } catch (Exception e) {
            StaticFunctions.showToast("[Exception in TripPaymentFragment:payWithCard] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
        }
    }

    /**
     * Receives reader progress and the final sale result for one sale. It turns progress codes
     * into loading messages, status text and speech, and it hands the result to ingenicoLogResult
     * on the UI thread.
     */
    private class IngenicoCreditSaleTransactionCallbackImpl implements TransactionCallback {
        /**
         * Tracks whether a chip card is in the reader, so generic progress messages are prefixed
         * with "Do not remove CARD" while it is.
         */
        boolean isCardInserted = false;

        @Override
        public void updateProgress(Integer progress, String message) {
            try {
                // Waiting for a card together with the message string tested here asks the
                // passenger to insert the card rather than swipe it.
                if (ProgressCode.WAITING_FOR_CARD == progress && message.equals("C00C")) {
                    BackSeatStatus.statusMsg = "Please insert CARD instead of swiping";
                    StaticDeclarations.ingenicoSdk.onLoadingStart("Please insert CARD instead of swiping", true);    //no sound required

                } else if (ProgressCode.CARD_READ_FAILED == progress && !StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                    BackSeatStatus.statusMsg = getString(R.string.payment_type_credit_card_failure);
                    StaticFunctions.normalTextToSpeech(getString(R.string.payment_type_credit_card_failure));

                } else if (ProgressCode.CARD_INSERTED == progress) {
                    isCardInserted = true;
                    BackSeatStatus.statusMsg = "Do not remove CARD";
                    StaticDeclarations.ingenicoSdk.onLoadingStart("Do not remove CARD", true);
                    StaticFunctions.normalTextToSpeech("Do not remove CARD");

                } else if (ProgressCode.REMOVE_CARD == progress) {
                    isCardInserted = false;
                    StaticDeclarations.ingenicoSdk.onLoadingStart("Please remove Card", true);    //no sound required
                    BackSeatStatus.statusMsg = "Please remove CARD";
                    StaticFunctions.normalTextToSpeech("Please remove CARD");

                } else if (ProgressCode.CARD_REMOVED == progress) {
                    isCardInserted = false;
                    StaticDeclarations.ingenicoSdk.onLoadingFinish();

                } else if (progress == ProgressCode.WAITING_FOR_CARD || progress == ProgressCode.TRANSACTION_APPROVED) {
                    //nothing to show for these codes
                } else {
                    // Any other progress code shows the SDK's own message, with the do-not-remove
                    // warning added while a card is inserted.
                    if (isCardInserted) {
                        BackSeatStatus.statusMsg = "Do not remove CARD \n" + StaticDeclarations.ingenicoSdk.getProgressMessage(progress);
                        StaticDeclarations.ingenicoSdk.onLoadingStart("Do not remove CARD \n" + StaticDeclarations.ingenicoSdk.getProgressMessage(progress), true);
                    } else {
                        BackSeatStatus.statusMsg = StaticDeclarations.ingenicoSdk.getProgressMessage(progress);
                        StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.ingenicoSdk.getProgressMessage(progress), true);    //no sound required
                    }
                }
                // In addition to the prompts above, every progress code is also read through
                // accessibility speech.
                StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.ingenicoSdk.getProgressMessage(progress));

            } catch (Exception e) {
                String error = "[Exception in TripPaymentFragment:IngenicoCreditSaleTransactionCallbackImpl:updateProgress] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.showToast(error, Toast.LENGTH_LONG);
                Log.d("Backseat", error);
            }
        }

        @Override
        public void applicationSelection(List<ApplicationIdentifier> list, ApplicationSelectionCallback applicationSelectionCallback) {
            // Not implemented
        }

        @Override
        public void done(final Integer responseCode, final TransactionResponse response) {
            // The SDK result may arrive off the UI thread. Clearing the loading view and booking
            // the result are posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StaticDeclarations.ingenicoSdk.onLoadingFinish();
                        ingenicoLogResult(responseCode, response);
                    } catch (Exception e) {
                        String error = "[Exception in TripPaymentFragment:IngenicoCreditSaleTransactionCallbackImpl:done] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.showToast(error, Toast.LENGTH_LONG);
                        Log.d("Backseat", error);
                    }
                }
            });
        }
    }

    /**
     * Books a sale result. It records the transaction id, clears the request flags and hides the
     * swipe overlay. On success it adds the authorized amount to PAID_AMOUNT, reports it and opens
     * the signature or receipt screen. Failures are handled only while this screen is in view. A
     * null response is ignored.
     */
    private void ingenicoLogResult(final int responseCode, final TransactionResponse response) {
        if (response != null) {
            try {
                if (StaticDeclarations.tripData == null) {
                    StaticDeclarations.tripData = new TripData();
                }
                // Prefers the reader's transaction id and falls back to the client id. If the
                // response has neither, transactionID keeps its earlier value.
                if (!TextUtils.isEmpty(response.getTransactionId())) {
                    StaticDeclarations.transactionID = response.getTransactionId();

                } else if (!TextUtils.isEmpty(response.getClientTransactionId())) {
                    StaticDeclarations.transactionID = response.getClientTransactionId();
                }

                // For a chip (contact EMV) sale, the result is also given to MainActivity's
                // card-removal callback, and the reader waits for the card to be taken out with 30
                // as the SDK timeout argument.
                if (response.getPosEntryMode() == POSEntryMode.ContactEMV) {
                    MainActivity.getInstance().waitForCardRemovalCallback.setWaitForCardRemovalResponse(responseCode, response);
                    Ingenico.getInstance().device().waitForCardRemoval(30, MainActivity.getInstance().waitForCardRemovalCallback);
                }
                // The request flags are cleared on both success and failure, so the credit and
                // prepaid options accept a new press.
                StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
                StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);

                // Success needs both the SUCCESS code and a non-empty transaction id.
                if (responseCode == ResponseCode.SUCCESS && !TextUtils.isEmpty(StaticDeclarations.transactionID)) {
                    final String cardNum = response.getRedactedCardNumber();
                    final String approvalCode = response.getAuthCode();
                    StaticDeclarations.tripData.setCardType(response.getCardType().toString());
                    StaticDeclarations.tripData.setAuthCode(approvalCode);
                    StaticDeclarations.tripData.setCardNumber(cardNum);
                    StaticDeclarations.tripData.setCardExpiry(response.getCardExpirationDate());

                    StaticDeclarations.cardType = StaticDeclarations.tripData.getCardType();
                    StaticDeclarations.tripData.setPaymentMethod("Credit");
                    // The authorized amount is in cents. 2300 becomes 23.00, and with PAID_AMOUNT
                    // 0.00 the paid total becomes 23.00. setPaymentAmount runs synchronously here
                    // on the UI thread, so DUE_AMOUNT is already updated for the code below.
                    long authAmnt = response.getAuthorizedAmount().intValue();
                    StaticDeclarations.AMOUNT_PAID_WITH_CARD = Double.parseDouble(String.format(Locale.US, "%.2f", authAmnt / 100.0));
                    StaticDeclarations.PAID_AMOUNT = Double.parseDouble(String.format(Locale.US, "%.2f", StaticDeclarations.PAID_AMOUNT + StaticDeclarations.AMOUNT_PAID_WITH_CARD));
                    setPaymentAmount();

                    // A pre-pay sale marks the trip's pay status "2", hides the card-balance
                    // button and reports the pre-pay result before booking the payment with
                    // MainActivity.
                    if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                        StaticDeclarations.tripData.setTripPayStatus("2");
                        TripDetailFragment.getInstance().btnCheckCardBal.setVisibility(View.INVISIBLE);
                        TripDetailFragment.getInstance().tvTripDetailBalDueVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));
                        sendPrePaySaleResponseToFrontSeat(StaticDeclarations.ingenicoSdk.getResponseCodeString(response.getResponseCode()), true);
                        // Keeps a reference to the current trip object, not a copy, before the
                        // payment request is made.
                        StaticDeclarations.oldTripData = StaticDeclarations.tripData;
                        MainActivity.getInstance().performPaymentReq(response.getCardType().toString(), "CREDIT", cardNum, approvalCode, StaticDeclarations.AMOUNT_PAID_WITH_CARD, "Ingenico", "SALE");

                    } else {
                        // Later charges default to whatever is still due. When ITC_DIM_ADDRESS is
                        // null and MainActivity's icabbi connection is alive, the payment goes
                        // there. Otherwise the front seat gets a card payment message, marked
                        // complete when PAID_AMOUNT has reached TOTAL_FARE.
                        StaticDeclarations.AMOUNT_TO_CHARGE = StaticDeclarations.DUE_AMOUNT;
                        if (AppConstants.ITC_DIM_ADDRESS == null && MainActivity.getInstance().icabbi != null && MainActivity.getInstance().icabbi.isConnectionAlive()) {
                            MainActivity.getInstance().icabbi.sendPaymentData(StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getPaymentMethod() : "",
                                    StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getAuthCode() : "",
                                    StaticDeclarations.TIP, StaticDeclarations.AMOUNT_PAID_WITH_CARD, StaticDeclarations.emailVal);
                        } else {
                            boolean isPaidInFull = (StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE);
                            sendPaymentProcessingToFrontSeat(true, isPaidInFull, StaticDeclarations.tripData.getCardBalance(), StaticDeclarations.AMOUNT_PAID_WITH_CARD, StaticDeclarations.DUE_AMOUNT, StaticDeclarations.tripData.getCardNumber(), StaticDeclarations.tripData.getCardExpiry(), StaticDeclarations.tripData.getPaymentMethod(), StaticDeclarations.tripData.getCardType(), StaticDeclarations.transactionID, StaticDeclarations.tripData.getAuthCode(), "Success");
                        }
                        // Any remaining balance sends the passenger back to payment selection
                        // through btnPaymentType1, without the spoken prompt. For example, 23.00
                        // paid of 30.00 leaves 7.00 to choose a method for.
                        if (StaticDeclarations.TOTAL_FARE != StaticDeclarations.PAID_AMOUNT) {
                            btnPaymentType1.performClick();
                        }
                        StaticDeclarations.oldTripData = StaticDeclarations.tripData;
                        MainActivity.getInstance().performPaymentReq(response.getCardType().toString(), "CREDIT", cardNum, approvalCode, StaticDeclarations.AMOUNT_PAID_WITH_CARD, "Ingenico", "SALE");
                    }

                    MainActivity.getInstance().clearPendingTransactions();

                    // A signature is requested when the trip needs one or the card type is one of
                    // the seven names listed. Otherwise the receipt opens only if the fare is
                    // fully paid.
                    if (StaticDeclarations.tripData.isSignatureRequired() || StaticDeclarations.cardType.equals("AMEX") || StaticDeclarations.cardType.equals("Discover")
                            || StaticDeclarations.cardType.equals("MasterCard") || StaticDeclarations.cardType.equals("VISA")
                            || StaticDeclarations.cardType.equals("JCB") || StaticDeclarations.cardType.equals("Diners") || StaticDeclarations.cardType.equals("Maestro")) {
                        showSignatureScreen();
                    } else if (StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE) {
                        showPaymentReceipt(StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1", "");
                    }

                } else {
                    if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
                        // An expired session starts the sale again. isSessionRenewed is reset
                        // first, so payWithCard goes through session maintenance.
                        if (responseCode == ResponseCode.SESSION_EXPIRED) {
                            StaticDeclarations.isSessionRenewed = false;
                            StaticDeclarations.IS_CREDIT_CARD_REQUEST = true;
                            payWithCard();

                        } else {
                            Log.e("ingenicoSdk: ", "Error Response Code: " + responseCode);
                            StaticFunctions.accessibilityTextToSpeech("Card Sale Failed");
                            BackSeatStatus.statusMsg = "Transaction Declined";
                            // A declined pre-pay sale drops the pre-pay amount and returns home.
                            // The decline is then reported and shown in the result dialog.
                            if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                                StaticDeclarations.tripData.setPrePaySaleAmount(0);
                                MainActivity.getInstance().showFragment(HomeFragment.TAG);
                            }
                            sendPrePaySaleResponseToFrontSeat(StaticDeclarations.ingenicoSdk.getResponseCodeString(responseCode), false);
                            // The dialog shows the response's authorized amount converted from
                            // cents, for example 2300 shown as 23.00.
                            ingenicoResponseDialog("Card Sale Failed", StaticDeclarations.ingenicoSdk.getResponseCodeString(responseCode), response.getAuthCode(), String.valueOf(response.getAuthorizedAmount() / 100.0), "Paid Amount:");
                        }
                    }
                }

                // After a magnetic-stripe sale, the loud speaker is turned back on 700 ms later
                // unless a device-setup or battery-check call is running at that moment.
                if (response.getPosEntryMode() == POSEntryMode.MagStripe && !StaticDeclarations.isDeviceSetupCall && !StaticDeclarations.isBatteryCheckCall) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!StaticDeclarations.isDeviceSetupCall && !StaticDeclarations.isBatteryCheckCall) {
                                StaticFunctions.setLoudSpeaker(true);
                            }
                        }
                    }, 700);
                }

            } catch (Exception e) {
                String error = "[Exception in TripPaymentFragment:ingenicoLogResult] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.showToast(error, Toast.LENGTH_LONG);
                Log.d("Backseat", error);
            }
        }
    }

    /**
     * Reports a pre-pay sale result to the front seat. It sends the response text, success, the
     * trip's paid amount and its card and transaction details.
     */
    private void sendPrePaySaleResponseToFrontSeat(String responseMessage, boolean isSuccess) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("isSuccess", isSuccess);
            jsonData.put("responseMessage", responseMessage);
            jsonData.put("paidAmount", StaticDeclarations.tripData.getPaidAmount());
            jsonData.put("serviceID", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getServiceID() : "-1");
            jsonData.put("authCode", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getAuthCode() : "");
            jsonData.put("cardNo", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCardNumber() : "");
            jsonData.put("cardType", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCardType() : "");
            jsonData.put("transactionId", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCachedTransactionId() : "");

            // The message code appears both in the JSON and in Message.what. When MainActivity has
            // no service messenger, nothing is sent.
            jsonData.put("MessageType", 3013);
            if (MainActivity.getInstance().backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = 3013;
                msg.obj = jsonData.toString();
                MainActivity.getInstance().backseatServiceMessenger.send(msg);
            }
        } catch (Exception e) {
            String error = "[Exception in TripPaymentFragment:sendPrePaySaleResponseToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }

    /**
     * Shows a non-cancelable result dialog with the title, the response, the approval code and an
     * amount label and value. OK closes it, hides the overlay and presses the swipe cancel button,
     * and a timer presses OK itself after one minute.
     */
    public void ingenicoResponseDialog(final String title, final String response, final String approvalCode, final String authAmount, final String ingenicoAuthAmntLbl) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cardResponseDialog != null && cardResponseDialog.isShowing())
                        cardResponseDialog.dismiss();

                    cardResponseDialog = new Dialog(getActivity());
                    cardResponseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    cardResponseDialog.setContentView(R.layout.dialog_ingenico_sale_response);
                    cardResponseDialog.setCancelable(false);

                    final TextView tvTitle = cardResponseDialog.findViewById(R.id.tvIngenicoResponseTitle);
                    final TextView tvResponse = cardResponseDialog.findViewById(R.id.tvIngenicoResponseValue);
                    final TextView tvApprovalCode = cardResponseDialog.findViewById(R.id.ApprovalCodeValue);
                    final TextView tvAuthAmntLbl = cardResponseDialog.findViewById(R.id.tvIngenicoAuthAmntLbl);
                    final TextView tvAuthAmnt = cardResponseDialog.findViewById(R.id.tvIngenicoAuthAmntValue);
                    final TextView btnOk = cardResponseDialog.findViewById(R.id.btnIngenicoOk);

                    tvAuthAmntLbl.setText(ingenicoAuthAmntLbl);

                    tvTitle.setText(title);
                    tvResponse.setText(response);
                    tvApprovalCode.setText(approvalCode);
                    // authAmount must be a decimal string. A value that does not parse raises an
                    // exception before the dialog is shown, and the outer catch turns it into a
                    // toast.
                    tvAuthAmnt.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Double.parseDouble(authAmount)));

                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cardResponseDialog != null) {
                                cardResponseDialog.dismiss();
                                cardResponseDialog = null;
                            }
                            MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                            MainActivity.getInstance().btnSwipeCancel.performClick();
                            // Cancels the pending auto-close so it cannot press OK a second time.
                            if (ingenicoResponseDialogTimerTask != null) {
                                ingenicoResponseDialogTimerTask.cancel();
                                ingenicoResponseDialogScheduler.purge();
                            }
                        }
                    });

                    if (ingenicoResponseDialogTimerTask != null) {
                        ingenicoResponseDialogTimerTask.cancel();
                        ingenicoResponseDialogScheduler.purge();
                    }
                    ingenicoResponseDialogTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer's own thread, so the automatic OK press
                            // is posted to the UI thread.
                            MainActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnOk.performClick();
                                }
                            });
                        }
                    };
                    // Scheduled for 60000 ms, so an unattended result closes itself after one
                    // minute.
                    ingenicoResponseDialogScheduler.schedule(ingenicoResponseDialogTimerTask, 1 * 60 * 1000);

                    if (cardResponseDialog != null && !cardResponseDialog.isShowing()) {
                        cardResponseDialog.show();
                    }

                } catch (Exception e) {
                    StaticFunctions.showToast("[Exception in TripPaymentFragment:ingenicoResponseDialog] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Saves the trip first, then sends the tip to the front seat as two decimals, for example
     * "3.00". If there is no messenger, the save still happens.
     */
    private void sendTipUpdateToFrontSeat() {
        try {
            AppSharedPreferences.saveTripData(getActivity(), StaticDeclarations.tripData);
            JSONObject jsonData = new JSONObject();
            jsonData.put("tip", String.format(Locale.US, "%.2f", StaticDeclarations.TIP));
            jsonData.put("MessageType", 3001);
            if (MainActivity.getInstance().backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = 3001;
                msg.obj = jsonData.toString();
                MainActivity.getInstance().backseatServiceMessenger.send(msg);
            }
        } catch (Exception e) {
            String error = "[Exception in TripPaymentFragment:sendTipUpdateToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
            Log.d("Backseat", error);
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends a promo code to the front seat under its own message code, and skips the send when no
     * messenger exists.
     */
    private void sendPromoCodeToFrontSeat(String promoCode) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("PromoCode", promoCode);
            jsonData.put("MessageType", 3003);
            if (MainActivity.getInstance().backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = 3003;
                msg.obj = jsonData.toString();
                MainActivity.getInstance().backseatServiceMessenger.send(msg);
            }
        } catch (Exception e) {
            String error = "[Exception in TripPaymentFragment:sendPromoCodeToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
            Log.d("Backseat", error);
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
        }
    }

    /**
     * Tells the front seat which payment method was chosen, for example "Credit", "Cash" or
     * "Voucher".
     */
    private void sendPaymentMethodToFrontSeat(String currentPaymentMethod) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("paymentMethod", currentPaymentMethod);
            jsonData.put("MessageType", 3002);
            if (MainActivity.getInstance().backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = 3002;
                msg.obj = jsonData.toString();
                MainActivity.getInstance().backseatServiceMessenger.send(msg);
            }
        } catch (Exception e) {
            StaticFunctions.showToast("[Exception in TripPaymentFragment:sendPaymentMethodToFrontSeat] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends a payment result to the front seat: the card or cash flag, whether payment is
     * complete, amount paid, amount owed, card balance, card and transaction details and the
     * result text. It is called for cash and for card sales.
     */
    public void sendPaymentProcessingToFrontSeat(boolean isSwipeCardPayment, boolean isFullPaymentReceived, double cardBalance, double swipeAmount, double dueAmount, String cardNum, String cardExpiryDate, String paymentMethod, String cardType, String transactionID, String authCode, String paymentResponse) {
        try {
            StaticFunctions.accessibilityTextToSpeech("Payment request send to front seat device");
            JSONObject jsonData = new JSONObject();
            jsonData.put("isCardPayment", isSwipeCardPayment);
            jsonData.put("isPaymentComplete", isFullPaymentReceived);
            jsonData.put("amountPaid", swipeAmount);
            jsonData.put("owedAmount", dueAmount);
            jsonData.put("cardBalance", cardBalance);
            jsonData.put("cardNumber", cardNum);
            jsonData.put("cardExpiry", cardExpiryDate);
            jsonData.put("paymentMethod", paymentMethod);
            jsonData.put("cardType", cardType);
            jsonData.put("transactionID", transactionID);
            jsonData.put("authCode", authCode);
            jsonData.put("resultCode", paymentResponse);
            jsonData.put("MessageType", 3004);

            if (MainActivity.getInstance().backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = 3004;
                msg.obj = jsonData.toString();
                MainActivity.getInstance().backseatServiceMessenger.send(msg);
            }

        } catch (Exception e) {
            StaticFunctions.showToast("[Exception in PaymentActivity:sendPaymentProcessingToFrontSeat] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends a transaction id, auth code and card number to the front seat under its own message
     * code.
     */
    private void sendIngenicoPaymentRespToFrontSeat(String transactionId, String authCode, String cardNum) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("transactionId", transactionId);
            jsonData.put("authCode", authCode);
            jsonData.put("cardNum", cardNum);
            jsonData.put("MessageType", 3005);
            if (MainActivity.getInstance().backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = 3005;
                msg.obj = jsonData.toString();
                MainActivity.getInstance().backseatServiceMessenger.send(msg);
            }

        } catch (Exception e) {
            String error = "[Exception in PaymentActivity:sendIngenicoPaymentRespToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
            Log.d("Backseat", error);
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
        }
    }

    /**
     * Opens the receipt with the confirmation number, the total fare as two decimals and the card
     * balance. It does so only when neither the receipt nor the signature activity is already
     * open. The voucher notice is hidden in either case.
     */
    public void showPaymentReceipt(String confirmationNumber, String cardBalance) {
        try {
            if (ReceiptActivity.receiptActivity == null && CaptureSignature.captureSignatureActivity == null) {
                StaticFunctions.accessibilityTextToSpeech(getString(R.string.receipt_activity));
                Intent intent = new Intent(getActivity(), ReceiptActivity.class);
                intent.putExtra("confirmationNumber", confirmationNumber);
                intent.putExtra("totalFare", String.format(Locale.US, "%.2f", StaticDeclarations.TOTAL_FARE));
                intent.putExtra("cardBalance", cardBalance);
                startActivity(intent);
            }
            tvVoucher.setVisibility(View.GONE);

        } catch (Exception e) {
            String error = "[Exception in TripPaymentFragment:showPaymentReceipt] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }

    /**
     * Starts the signature activity unless it is already open, and hides the voucher notice.
     * Errors are shown as a short custom toast.
     */
    public void showSignatureScreen() {
        try {
            if (CaptureSignature.captureSignatureActivity == null) {
                startActivity(new Intent(getActivity(), CaptureSignature.class));
            }
            tvVoucher.setVisibility(View.GONE);

        } catch (Exception e) {
            String error = "[Exception in TripPaymentFragment:showSignatureScreen] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.showCustomToast(getActivity(), error, Toast.LENGTH_SHORT);
        }
    }
}
