/*
 * Shows the receipt of a paid trip from the intent extras "confirmationNumber", "totalFare" and
 * "cardBalance", each after its label string. While the screen is alive, the static
 * receiptActivity points at it. Done asks MainActivity, if an instance exists, to show the home
 * fragment and then finishes this screen.
 */
package ralleren.bsd.backseat.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.fragments.HomeFragment;

/** Confirmation number, total fare and card balance of the paid trip; Done returns home. */
public class ReceiptActivity extends AppCompatActivity {
    /**
     * Set in onCreate, and cleared in onDestroy only while it still points at this instance, so an
     * older screen's teardown keeps a newer screen's reference.
     */
    public static ReceiptActivity receiptActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            receiptActivity = this;
            setContentView(R.layout.activity_receipt);
            // A null or empty balance leaves the balance line blank. The other two extras are
            // joined as they come, so a missing one shows as "null".
            String cardBalance = getIntent().getStringExtra("cardBalance");
            ((TextView) findViewById(R.id.tvReceiptConfirmationNumber)).setText(getString(R.string.receipt_confirmation_number) + ": " + getIntent().getStringExtra("confirmationNumber"));
            ((TextView) findViewById(R.id.tvReceiptTotalFare)).setText(getString(R.string.payment_receipt_total_fare) + ": " + StaticDeclarations.CURRENCY_SYMBOL + getIntent().getStringExtra("totalFare"));
            ((TextView) findViewById(R.id.tvReceiptCardBalance)).setText(cardBalance == null || cardBalance.isEmpty() ? "" : getString(R.string.receipt_card_balance) + ": " + cardBalance);
            findViewById(R.id.btnReceiptDone).setOnClickListener(v -> {
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().showFragment(HomeFragment.TAG);
                }
                finish();
            });
            BackSeatStatus.statusMsg = "Receipt Screen";
        } catch (Exception e) {
            // Any failure during setup is written to the day's log file and to logcat instead of
            // crashing, which can leave the screen partly filled.
            String error = "[Exception in ReceiptActivity:onCreate] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("ReceiptActivity", error + "\n");
            Log.d("Backseat", error);
        }
    }

    @Override
    protected void onDestroy() {
        if (receiptActivity == this) {
            receiptActivity = null;
        }
        super.onDestroy();
    }
}
