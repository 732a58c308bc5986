/*
 * Shows a grid of payment-method icons, whose images and names come from HomeFragment.iconLinks,
 * and sends each choice either back to the home screen or through a passenger-count dialog that
 * ends in MainActivity.decryptedTrackDataRequest. onViewCreated binds the image views and makes
 * this fragment their click and long-click listener. onResume does its work only while the shared
 * fragmentInView matches TAG: it refreshes the icons, speaks a prompt and arms a three-minute
 * timeout that returns to the home screen if no card type has been set on tripData. Taps and long
 * presses both go to guiEvents, which either acts or speaks a label depending on
 * IS_ACCESSIBILITY_MODE. State passes through static fields of StaticDeclarations and through
 * BackSeatStatus.statusMsg.
 */
package ralleren.bsd.backseat.fragments;

import android.app.Dialog;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.Timer;
import java.util.TimerTask;

import static ralleren.bsd.backseat.common.StaticDeclarations.GLOBAL_CONTEXT;
import static ralleren.bsd.backseat.common.StaticDeclarations.IS_ACCESSIBILITY_MODE;
import static ralleren.bsd.backseat.common.StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK;
import static ralleren.bsd.backseat.common.StaticDeclarations.fragmentInView;
import static ralleren.bsd.backseat.common.StaticDeclarations.isSessionRenewed;
import static ralleren.bsd.backseat.common.StaticDeclarations.passengerCount;
import static ralleren.bsd.backseat.common.StaticDeclarations.tripData;

public class CardTypeFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener{
    /**
     * Compared without regard to case against the shared fragmentInView, both in onResume and in
     * the timeout task, to tell whether this screen is the one showing.
     */
    public static String TAG = "Select Card Type";
    /**
     * The one instance handed out by getInstance; in the shown code only getInstance assigns it.
     */
    private static CardTypeFragment cardTypeFragment;
    /**
     * Bound in initializeUXVariables and null until onViewCreated has run, so clickListener and
     * changePaymentMethodIcons depend on that binding happening first.
     */
    private ImageView ivCash, ivCard, ivCityRide, ivWeHo, ivBeverlyHills, ivBellCab, ivClose;
    /**
     * Built anew by each showPassengerCountDialog call after the previous one is dismissed;
     * onResume and the timeout task also close it if it is still showing.
     */
    public Dialog passengerCountDialog;
    /**
     * One Timer thread serves every timeout task; tasks are cancelled and purged from its queue,
     * while the Timer object itself is kept.
     */
    public Timer cardTypeScheduler = new Timer();
    /**
     * Held in a field so a later onResume, the task itself, or onDestroy can cancel the pending
     * timeout.
     */
    public TimerTask cardTypeTimerTask;


    /**
     * Creates the fragment on the first call and returns that same object on every later call, so
     * all callers share its fields, such as passengerCountDialog.
     */
    public static CardTypeFragment getInstance() {
        if(cardTypeFragment == null){
            cardTypeFragment = new CardTypeFragment();
        }
        return cardTypeFragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Any exception from super.onCreate is caught and reported three ways: written to the log
        // file, shown as a long toast, and logged to logcat under "Backseat".
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            String msg = "[Exception in CardTypeFragment:onCreate] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CardTypeFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            Log.d("Backseat", msg);
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_card_type, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // A failure while binding is caught below, so the layout still appears, but some icons
            // may then have no listeners.
            initializeUXVariables(view);
        } catch (Exception e) {
            String msg = "[Exception in CardTypeFragment:onViewCreated] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CardTypeFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            Log.d("Backseat", msg);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Everything below is skipped unless fragmentInView names this screen; "select card type"
        // matches because the comparison ignores case.
        if(fragmentInView.equalsIgnoreCase(TAG)) {
            try {
                // Publishes the hosting activity through the shared GLOBAL_CONTEXT before the
                // helper calls below run.
                GLOBAL_CONTEXT = getActivity();
                changePaymentMethodIcons();
                //Timer for if driver select card type but not follow PAX to swipe card.
                if (fragmentInView.equalsIgnoreCase(TAG)) {
                    StaticFunctions.normalTextToSpeech(getResources().getString(R.string.select_payment_options));

                    // Closes a passenger-count dialog left open from an earlier visit, so the
                    // screen starts again at the icon choice.
                    if (passengerCountDialog != null && passengerCountDialog.isShowing()) {
                        passengerCountDialog.dismiss();
                    }
                    //Destroy the previous scheduler instance.
                    if (cardTypeTimerTask != null) {
                        // Cancelling the old task first keeps at most one timeout pending; without
                        // it, each resume would queue another three-minute task. purge then
                        // removes cancelled tasks from the Timer queue.
                        cardTypeTimerTask.cancel();
                        cardTypeScheduler.purge();
                    }
                    //Start new Scheduler instance.
                    cardTypeTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask.run executes on the Timer's background thread, so the view
                            // and fragment work is posted to the main thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //Destroy the previous scheduler instance.
                                    if (cardTypeTimerTask != null) {
                                        // The task has already fired at this point; cancelling and
                                        // purging here just clears it out of the shared Timer.
                                        cardTypeTimerTask.cancel();
                                        cardTypeScheduler.purge();
                                    }
                                    // Falls back only if this screen is still showing and the trip
                                    // still has an empty card type; if a card type was already set
                                    // on tripData, the timeout does nothing.
                                    if (fragmentInView.equalsIgnoreCase(TAG) && tripData != null && tripData.getCardType().isEmpty()) {
                                        if (passengerCountDialog != null && passengerCountDialog.isShowing()) {
                                            passengerCountDialog.dismiss();
                                        }

                                        if(MainActivity.getInstance() != null) {
                                            MainActivity.getInstance().showFragment(HomeFragment.TAG);
                                        }

                                        //To show check available balance button if requested amount not paid
                                        if (tripData == null || tripData.getTripPayStatus().equals("0") && tripData.getCardBalance() == 0 && StaticDeclarations.ALLOW_CHECK_BALANCE) {
                                            if(MainActivity.getInstance() != null) {
                                                MainActivity.getInstance().tripdetailFragment.btnCheckCardBal.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    };
                    // Return to the home screen after three minutes without a selection.
                    cardTypeScheduler.schedule(cardTypeTimerTask, 180000L);
                }
            } catch (Exception e) {
                String msg = "[Exception in CardTypeFragment:onResume] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("CardTypeFragment", msg + "\n");
                StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            }
        }
    }


    /**
     * Walks iconLinks and uses each entry's ID, "1" to "6", to pick one of six image views. A link
     * counts as valid only if it is non-empty and ends in png, jpg or jpeg, and the match is
     * case-sensitive: "a/b.jpg" is shown, "a/b.PNG" is hidden. Entries with other IDs are ignored,
     * and an empty list leaves every view as it is.
     */
    private void changePaymentMethodIcons() {
        try {
            if(HomeFragment.getInstance().iconLinks.size() > 0) {
                for (int i = 0; i <= HomeFragment.getInstance().iconLinks.size() - 1; i++) {
                    String iconLink = HomeFragment.getInstance().iconLinks.get(i).getIconLink();
                    String iconID = HomeFragment.getInstance().iconLinks.get(i).getIconID();
                    boolean isvalidLink = !iconLink.isEmpty() && (iconLink.endsWith("png") || iconLink.endsWith("jpg") || iconLink.endsWith("jpeg"));
                    if (iconID.equalsIgnoreCase("1")) {
                        if (isvalidLink) {
                            ivCash.setVisibility(View.VISIBLE);
                            // Only the cash icon is requested as a bitmap; the other icons use
                            // Glide's default load. Every load caches with DiskCacheStrategy.ALL.
                            Glide.with(getActivity()).load(iconLink).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(ivCash);
                        } else {
                            ivCash.setVisibility(View.GONE);
                        }
                    } else if (iconID.equalsIgnoreCase("2")) {
                        if (isvalidLink) {
                            ivCard.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(iconLink).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivCard);
                        } else {
                            ivCard.setVisibility(View.GONE);
                        }
                    } else if (iconID.equalsIgnoreCase("3")) {
                        if (isvalidLink) {
                            ivCityRide.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(iconLink).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivCityRide);
                        } else {
                            ivCityRide.setVisibility(View.GONE);
                        }
                    } else if (iconID.equalsIgnoreCase("4")) {
                        if (isvalidLink) {
                            // For ID "4" the scale type of the city-ride view changes as well:
                            // FIT_XY when the WeHo icon is shown and FIT_CENTER when it is hidden.
                            ivCityRide.setScaleType(ImageView.ScaleType.FIT_XY);
                            ivWeHo.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(iconLink).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivWeHo);
                        } else {
                            ivWeHo.setVisibility(View.GONE);
                            ivCityRide.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    } else if (iconID.equalsIgnoreCase("5")) {
                        if (isvalidLink) {
                            ivBeverlyHills.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(iconLink).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivBeverlyHills);
                        } else {
                            ivBeverlyHills.setVisibility(View.GONE);
                        }
                    } else if (iconID.equalsIgnoreCase("6")) {
                        if (isvalidLink) {
                            ivBellCab.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(iconLink).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivBellCab);
                        } else {
                            ivBellCab.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any error in the loop, such as a null link or ID, stops the loop at that entry, so
            // icons later in the list are not updated.
            String msg = "[Exception in CardTypeFragment:changePaymentMethodIcons] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CardTypeFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }


    @Override
    public void onDestroy() {
        try {
            // Cancels the pending timeout before super.onDestroy, so it cannot fire after the
            // fragment is destroyed.
            if (cardTypeTimerTask != null) {
                cardTypeTimerTask.cancel();
                cardTypeScheduler.purge();
            }
        } catch (Exception e) {
            String msg = "[Exception in CardTypeFragment:onDestroy] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CardTypeFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
        super.onDestroy();
    }


    private void initializeUXVariables(View view) {
        try {
            // ivBeverlyHills is bound to R.id.ivTorrance, so guiEvents handles its taps in the
            // ivTorrance case.
            ivClose = view.findViewById(R.id.iv_close);
            ivCash = view.findViewById(R.id.ivCash);
            ivCard = view.findViewById(R.id.ivCard);
            ivCityRide = view.findViewById(R.id.ivCityRide);
            ivWeHo = view.findViewById(R.id.ivWeHo);
            ivBeverlyHills = view.findViewById(R.id.ivTorrance);
            ivBellCab = view.findViewById(R.id.ivBellCab);
            // Must run after the lookups above, because it calls methods on every bound field.
            clickListener();
        } catch (Exception e) {
            String msg = "[Exception in CardTypeFragment:initializeUXVariables] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CardTypeFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            Log.d("Backseat", msg);
        }
    }


    private void clickListener() {
        try {
            // Every icon, and the close button, gets both listeners. onClick and onLongClick each
            // forward to guiEvents, passing opposite values of the flag.
            ivClose.setOnClickListener(this);
            ivCash.setOnClickListener(this);
            ivCard.setOnClickListener(this);
            ivCityRide.setOnClickListener(this);
            ivWeHo.setOnClickListener(this);
            ivBeverlyHills.setOnClickListener(this);
            ivBellCab.setOnClickListener(this);

            ivClose.setOnLongClickListener(this);
            ivCash.setOnLongClickListener(this);
            ivCard.setOnLongClickListener(this);
            ivCityRide.setOnLongClickListener(this);
            ivWeHo.setOnLongClickListener(this);
            ivBeverlyHills.setOnLongClickListener(this);
            ivBellCab.setOnLongClickListener(this);
        } catch (Exception e) {
            String msg = "[Exception in CardTypeFragment:clickListener] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CardTypeFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            Log.d("Backseat", msg);
        }
    }


    @Override
    public void onClick(View v) {
        try {
            // guiEvents receives true when the touch should act and false when it should only
            // speak the label.
            if (IS_ACCESSIBILITY_MODE) {
                guiEvents(v, false);
            } else {
                guiEvents(v, true);
            }
        } catch (Exception e) {
            String msg = "[Exception in CardTypeFragment:onClick] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CardTypeFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            Log.d("Backseat", msg);
        }
    }


    /**
     * In accessibility mode the roles swap: a tap speaks the label and a long press acts, while
     * normally a tap acts and a long press speaks. Always returns true, so the long press is
     * consumed and Android delivers no onClick when the finger lifts.
     */
    @Override
    public boolean onLongClick(View v) {
        if (IS_ACCESSIBILITY_MODE) {
            guiEvents(v, true);
        } else {
            guiEvents(v, false);
        }
        return true;
    }


    /**
     * With isClicked true, a case runs its action; with false, it speaks the view's label through
     * accessibilityTextToSpeech. A view whose ID matches no case does nothing.
     */
    private void guiEvents(View view, boolean isClicked) {
        try {
            switch (view.getId()) {
                case R.id.iv_close:
                    if (isClicked) {
                        showHomeScreenAndCardBalanceButton();
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.card_type_fragment_close));
                    }
                    break;

                case R.id.ivCash:
                    if (isClicked) {
                        // Close and cash both return to the home screen; cash also sets statusMsg
                        // to fixed text after the switch.
                        showHomeScreenAndCardBalanceButton();
                        BackSeatStatus.statusMsg = "Cash/Credit Card Payment";
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.card_type_fragment_cash));
                    }
                    break;

                case R.id.ivCard:
                    if (isClicked) {
                        showHomeScreenAndCardBalanceButton();
                        // Reads the name at position 1 of iconLinks without a size check. With
                        // fewer than two entries, get throws and the catch below logs it;
                        // statusMsg keeps its old value, but the home screen has already been
                        // shown.
                        BackSeatStatus.statusMsg = HomeFragment.getInstance().iconLinks.get(1).getIconName() + " Payment";
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.card_type_fragment_credit));
                    }
                    break;

                case R.id.ivCityRide:
                    if (isClicked) {
                        // The four prepaid cases read the name and link at positions 2 to 5 when
                        // iconLinks is long enough, and otherwise use fixed text and an empty
                        // link. For example, with size 3 City Ride uses entry 2, while WeHo falls
                        // back and passes "WeHo" as the card type. These cases choose by list
                        // position, but changePaymentMethodIcons matches by icon ID.
                        BackSeatStatus.statusMsg = HomeFragment.getInstance().iconLinks.size() > 2 ? HomeFragment.getInstance().iconLinks.get(2).getIconName() : "City Ride - Ask PAX to Swipe Card";
                        showPassengerCountDialog(HomeFragment.getInstance().iconLinks.size() > 2 ? HomeFragment.getInstance().iconLinks.get(2).getIconName() : "City Ride");
                        // This link is set after the dialog opens, but before any of its buttons
                        // can be tapped, because those callbacks run later on the main thread.
                        PREPAID_CARD_SALE_ICON_LINK = HomeFragment.getInstance().iconLinks.size() > 2 ? HomeFragment.getInstance().iconLinks.get(2).getIconLink() : "";
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.card_type_fragment_city_ride));
                    }
                    break;

                case R.id.ivWeHo:
                    if (isClicked) {
                        BackSeatStatus.statusMsg = HomeFragment.getInstance().iconLinks.size() > 3 ? HomeFragment.getInstance().iconLinks.get(3).getIconName() : "WeHo - Ask PAX to Swipe Card";
                        showPassengerCountDialog(HomeFragment.getInstance().iconLinks.size() > 3 ? HomeFragment.getInstance().iconLinks.get(3).getIconName() : "WeHo");
                        PREPAID_CARD_SALE_ICON_LINK = HomeFragment.getInstance().iconLinks.size() > 3 ? HomeFragment.getInstance().iconLinks.get(3).getIconLink() : "";
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.card_type_fragment_weho));
                    }
                    break;

                case R.id.ivTorrance:
                    if (isClicked) {
                        BackSeatStatus.statusMsg = HomeFragment.getInstance().iconLinks.size() > 4 ? HomeFragment.getInstance().iconLinks.get(4).getIconName() : "TCTP dial a Taxi - Ask PAX to Swipe Card";
                        showPassengerCountDialog(HomeFragment.getInstance().iconLinks.size() > 4 ? HomeFragment.getInstance().iconLinks.get(4).getIconName() : "TCTP dial a Taxi");
                        PREPAID_CARD_SALE_ICON_LINK = HomeFragment.getInstance().iconLinks.size() > 4 ? HomeFragment.getInstance().iconLinks.get(4).getIconLink() : "";
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.card_type_fragment_beverly_hills));
                    }
                    break;

                case R.id.ivBellCab:
                    if (isClicked) {
                        BackSeatStatus.statusMsg = HomeFragment.getInstance().iconLinks.size() > 5 ? HomeFragment.getInstance().iconLinks.get(5).getIconName() : "TCTP Senior Taxi - Ask PAX to Swipe Card";
                        showPassengerCountDialog(HomeFragment.getInstance().iconLinks.size() > 5 ? HomeFragment.getInstance().iconLinks.get(5).getIconName() : "TCTP Senior Taxi");
                        PREPAID_CARD_SALE_ICON_LINK = HomeFragment.getInstance().iconLinks.size() > 5 ? HomeFragment.getInstance().iconLinks.get(5).getIconLink():"";
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.card_type_fragment_bell_cab));
                    }
                    break;
            }

        } catch (Exception e) {
            // The shared handler catches failures from every case above, including a too-short
            // iconLinks list.
            String msg = "[Exception in CardTypeFragment:guiEvents] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CardTypeFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            Log.d("Backseat", msg);
        }
    }


    private void showHomeScreenAndCardBalanceButton() {
        try {
            // Same precedence as in the timeout task: a null tripData alone is enough to show the
            // button. Here the button comes from TripDetailFragment.getInstance().
            if (tripData == null || tripData.getTripPayStatus().equals("0") && tripData.getCardBalance() == 0 && StaticDeclarations.ALLOW_CHECK_BALANCE) {
                TripDetailFragment.getInstance().btnCheckCardBal.setVisibility(View.VISIBLE);
            }

            // The check-balance button is set before navigating, so it already has its state when
            // the home screen appears.
            if(MainActivity.getInstance() != null) {
                MainActivity.getInstance().showFragment(HomeFragment.TAG);
            }
        } catch (Exception e) {
            // Unlike the other handlers in this class, this one only writes to the log file, with
            // no toast or logcat line.
            String msg = "[Exception in CardTypeFragment:showHomeScreenAndCardBalanceButton] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CardTypeFragment", msg + "\n");
        }
    }


    /**
     * Dismisses any earlier dialog and builds a new one sized to 90 percent of the display; on a
     * 1280 by 800 screen that is 1152 by 720. requestWindowFeature must come before
     * setContentView, since Android rejects feature requests once content has been added.
     */
    private void showPassengerCountDialog(final String cardType) {
        try {
            if (passengerCountDialog != null) {
                passengerCountDialog.dismiss();
            }
            passengerCountDialog = new Dialog(getActivity());
            passengerCountDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int width = (int) (displaymetrics.widthPixels * 0.9);
            int height = (int) (displaymetrics.heightPixels * 0.9);
            passengerCountDialog.getWindow().setLayout(width, height);
            passengerCountDialog.setContentView(R.layout.dialog_passenger_count);
            final Button btnPassenger1 = passengerCountDialog.findViewById(R.id.btnPassenger1);
            final Button btnPassenger2 = passengerCountDialog.findViewById(R.id.btnPassenger2);
            final Button btnPassenger3 = passengerCountDialog.findViewById(R.id.btnPassenger3);
            final Button btnPassenger4 = passengerCountDialog.findViewById(R.id.btnPassenger4);
            final Button btnCancel = passengerCountDialog.findViewById(R.id.btnPassengerDialogCancel);
            passengerCountDialog.show();
            // Reset to false each time a passenger-count dialog opens, before any passenger button
            // is tapped.
            isSessionRenewed = false;
            btnPassenger1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each passenger button dismisses the dialog, stores its own label text as the
                    // passenger count, and then asks MainActivity to request decrypted track data
                    // for the cardType captured when the dialog was built.
                    passengerCountDialog.dismiss();
                    passengerCount = btnPassenger1.getText().toString();
                    if(MainActivity.getInstance() != null) {
                        MainActivity.getInstance().decryptedTrackDataRequest(cardType);
                    }
                }
            });

            btnPassenger2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passengerCountDialog.dismiss();
                    passengerCount = btnPassenger2.getText().toString();
                    if(MainActivity.getInstance() != null) {
                        MainActivity.getInstance().decryptedTrackDataRequest(cardType);
                    }
                }
            });

            btnPassenger3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passengerCountDialog.dismiss();
                    passengerCount = btnPassenger3.getText().toString();
                    if(MainActivity.getInstance() != null) {
                        MainActivity.getInstance().decryptedTrackDataRequest(cardType);
                    }
                }
            });

            btnPassenger4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passengerCountDialog.dismiss();
                    passengerCount = btnPassenger4.getText().toString();
                    if(MainActivity.getInstance() != null) {
                        MainActivity.getInstance().decryptedTrackDataRequest(cardType);
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only closes the dialog: passengerCount keeps its earlier value, no
                    // request is made, and the pending timeout can still return to the home
                    // screen.
                    passengerCountDialog.dismiss();
                }
            });
        } catch (Exception e) {
            // A failure while building the dialog, for example a missing button ID that makes
            // setOnClickListener throw, is reported here; the dialog may already be showing by
            // then.
            String msg = "[Exception in CardTypeFragment:showPassengerCountDialog] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CardTypeFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            Log.d("Backseat", msg);
        }
    }
}
