package de.miralor.gamr.dialogfragments;

/**
 * Interface class for Dialog-to-Activity comunication
 */
public interface DialogRefreshListener {

    /**
     * Is called when the Dialog has executed the Payout
     *
     * @param success true if payout was successfully executed, false if not
     */
    void onPayoutExecuted(boolean success);

}
