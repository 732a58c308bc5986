/*
 * Plain holder of one trip's payment state: amounts, tip rules, card details, payment method,
 * authorization and confirmation results, and pay status. It has no logic; callers read and set
 * fields directly. AppSharedPreferences serializes the whole object with Gson, so the field names
 * are also the saved JSON keys. Fields without setters, such as confirmationNumber, cardBalance,
 * maxTip and signatureRequired, can only be changed from outside by reflection such as Gson
 * deserialization.
 */
package ralleren.bsd.backseat.classes;

/**
 * The trip being paid, filled by the meter or by the front seat (as JSON) and saved with each change.
 */
public class TripData {
    /**
     * String fields start empty rather than null, so a fresh object's getters return "". A
     * deserialized object can still hold null where its JSON had null.
     */
    private String authCode = "";
    private String cachedTransactionId = "";
    /**
     * Unset amounts, such as cardBalance, currentTip and paidAmount, read as 0.
     */
    private double cardBalance;
    private String cardExpiry = "";
    private String cardNumber = "";
    private String cardType = "";
    private String confirmationNumber = "";
    private double currentExtra;
    private double currentTip;
    private String finalSaleResponse = "";
    /**
     * These two defaults apply until replaced: maxTip 100 with maxTipInPercentage true.
     */
    private double maxTip = 100;
    private boolean maxTipInPercentage = true;
    private double paidAmount;
    private String paymentMethod = "";
    private double prePaySaleAmount;
    private String serviceID = "";
    private boolean signatureRequired;
    /**
     * Tipping is on by default; signatureRequired starts false.
     */
    private boolean tipApplicable = true;
    private String tipState = "";
    /**
     * The pay status is a string starting at "0", so compare it as text.
     */
    private String tripPayStatus = "0";

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getCachedTransactionId() {
        return cachedTransactionId;
    }

    public double getCardBalance() {
        return cardBalance;
    }

    public String getCardExpiry() {
        return cardExpiry;
    }

    public void setCardExpiry(String cardExpiry) {
        this.cardExpiry = cardExpiry;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public double getCurrentExtra() {
        return currentExtra;
    }

    public void setCurrentExtra(double currentExtra) {
        this.currentExtra = currentExtra;
    }

    public double getCurrentTip() {
        return currentTip;
    }

    public void setCurrentTip(double currentTip) {
        this.currentTip = currentTip;
    }

    public String getFinalSaleResponse() {
        return finalSaleResponse;
    }

    public double getMaxTip() {
        return maxTip;
    }

    public boolean isMaxTipInPercentage() {
        return maxTipInPercentage;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public double getPrePaySaleAmount() {
        return prePaySaleAmount;
    }

    public void setPrePaySaleAmount(double prePaySaleAmount) {
        this.prePaySaleAmount = prePaySaleAmount;
    }

    public String getServiceID() {
        return serviceID;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public boolean isTipApplicable() {
        return tipApplicable;
    }

    public String getTipState() {
        return tipState;
    }

    public void setTipState(String tipState) {
        this.tipState = tipState;
    }

    public String getTripPayStatus() {
        return tripPayStatus;
    }

    public void setTripPayStatus(String tripPayStatus) {
        this.tripPayStatus = tripPayStatus;
    }
}
