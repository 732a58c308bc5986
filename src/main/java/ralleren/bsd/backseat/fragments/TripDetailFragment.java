/*
 * Computes the trip's money figures and shows them beside the other screens, keeping one shared
 * instance of itself. onCreateView binds the value views and wires the check-balance button to
 * open the card-type screen through MainActivity. onViewCreated then fills the figures once the
 * views exist. updateTripDetail reads fare, extras, discount, tip and paid amount from
 * StaticDeclarations and writes TOTAL_FARE and DUE_AMOUNT back there, even when no view is bound,
 * so other code can call it to refresh both the shared totals and the panel.
 */
package ralleren.bsd.backseat.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.TripData;
import ralleren.bsd.backseat.classes.Utils;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

/** The trip detail panel beside every screen: fare, extras, tip, total, paid and balance due. */
public class TripDetailFragment extends Fragment {
    private static TripDetailFragment tripDetailFragment;
    /**
     * These views are set only in onCreateView and stay null until the view has been created.
     */
    public Button btnCheckCardBal;
    public TextView tvTripDetailInquiryResponse;
    public TextView tvTripDetailAmountPaidLbl, tvTripDetailAmountPaidVal, tvTripDetailBalDueLbl, tvTripDetailBalDueVal;
    private TextView tvTripDetailFareVal, tvTripDetailExtrasVal, tvTripDetailTipVal, tvTripDetailTotalVal;

    public static TripDetailFragment getInstance() {
        if (tripDetailFragment == null) {
            tripDetailFragment = new TripDetailFragment();
        }
        return tripDetailFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_detail, container, false);
        try {
            tvTripDetailFareVal = view.findViewById(R.id.tvTripDetailFareVal);
            tvTripDetailExtrasVal = view.findViewById(R.id.tvTripDetailExtrasVal);
            tvTripDetailTipVal = view.findViewById(R.id.tvTripDetailTipVal);
            tvTripDetailTotalVal = view.findViewById(R.id.tvTripDetailTotalVal);
            tvTripDetailAmountPaidLbl = view.findViewById(R.id.tvTripDetailAmountPaidLbl);
            tvTripDetailAmountPaidVal = view.findViewById(R.id.tvTripDetailAmountPaidVal);
            tvTripDetailBalDueLbl = view.findViewById(R.id.tvTripDetailBalDueLbl);
            tvTripDetailBalDueVal = view.findViewById(R.id.tvTripDetailBalDueVal);
            tvTripDetailInquiryResponse = view.findViewById(R.id.tvTripDetailInquiryResponse);
            btnCheckCardBal = view.findViewById(R.id.btnCheckCardBal);
            // If MainActivity has no current instance, the tap does nothing.
            btnCheckCardBal.setOnClickListener(v -> {
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().showFragment(CardTypeFragment.TAG);
                }
            });
        } catch (Exception e) {
            // Errors are logged, and the view is still returned; any views not yet bound stay
            // null.
            String error = "[Exception in TripDetailFragment:onCreateView] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", error + "\n");
            Log.d("Backseat", error);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The figures are filled as soon as the views exist, so the first drawing of the panel
        // already shows the current totals.
        updateTripDetail();
    }

    /**
     * TOTAL_FARE = the meter fare + extras - discount + tip, or for a prepay trip what its sale
     * charges, the prepay amount + tip; the balance due is what the total leaves after the amount
     * paid. The check-balance button shows while the trip is unpaid, has no card balance and the
     * front seat allows it.
     */
    public void updateTripDetail() {
        try {
            // With no trip data, extras count as 0 and the trip is not prepay, so the fare comes
            // from FARE_UPDATE.
            double extras = StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCurrentExtra() : 0.0;
            boolean isPrePay = StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0;
            // A non-prepay fare is parsed from FARE_UPDATE, with 0.00 passed to tryParseDouble as
            // its default.
            double fare = isPrePay ? StaticDeclarations.tripData.getPrePaySaleAmount() : Utils.tryParseDouble(StaticDeclarations.FARE_UPDATE, 0.00);
            // The sum is rounded to cents with round(x * 100) / 100. For example, fare 12.50 +
            // extras 2.00 - discount 1.00 + tip 3.00 gives 16.50. A prepay trip ignores extras and
            // discount: 20.00 + tip 4.00 gives 24.00.
            StaticDeclarations.TOTAL_FARE = Math.round((fare + (isPrePay ? 0 : extras - StaticDeclarations.DISCOUNT) + StaticDeclarations.TIP) * 100) / 100.0;
            // The due amount is the total minus what has been paid, rounded the same way; 24.00 -
            // 10.00 gives 14.00. It goes negative if more was paid than the total, since nothing
            // clamps it.
            StaticDeclarations.DUE_AMOUNT = Math.round((StaticDeclarations.TOTAL_FARE - StaticDeclarations.PAID_AMOUNT) * 100) / 100.0;
            // Only the fare view is null-checked; when the view does not exist yet, the totals
            // above are still stored but nothing is shown.
            if (tvTripDetailFareVal != null) {
                tvTripDetailFareVal.setText(StaticFunctions.formatCurrency(fare));
                tvTripDetailExtrasVal.setText(StaticFunctions.formatCurrency(extras));
                tvTripDetailTipVal.setText(StaticFunctions.formatCurrency(StaticDeclarations.TIP));
                tvTripDetailTotalVal.setText(StaticFunctions.formatCurrency(StaticDeclarations.TOTAL_FARE));
                tvTripDetailAmountPaidVal.setText(StaticFunctions.formatCurrency(StaticDeclarations.PAID_AMOUNT));
                tvTripDetailBalDueVal.setText(StaticFunctions.formatCurrency(StaticDeclarations.DUE_AMOUNT));
                TripData tripData = StaticDeclarations.tripData;
                // Because && binds tighter than ||, missing trip data makes the button visible
                // whatever ALLOW_CHECK_BALANCE says; otherwise all three conditions must hold.
                // INVISIBLE keeps the button's space in the layout.
                btnCheckCardBal.setVisibility(tripData == null || tripData.getTripPayStatus().equals("0") && tripData.getCardBalance() == 0
                        && StaticDeclarations.ALLOW_CHECK_BALANCE ? View.VISIBLE : View.INVISIBLE);
            }
        } catch (Exception e) {
            String error = "[Exception in TripDetailFragment:updateTripDetail] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", error + "\n");
            Log.d("Backseat", error);
        }
    }
}
