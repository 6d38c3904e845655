/*
 * Copies a promo dialog's title, two descriptions, both button texts and picture URL into a
 * serializable holder, which exposes them through getters.
 */
package il.co.eltevik.lupagroupa.postcard_campaign;

import il.co.eltevik.protocol.groupa.PromoDialogResponse;

import java.io.Serializable;

public class PostcardCampaignDialogData implements Serializable {

    private static final long serialVersionUID = 1;

    public String getCancelButtonText() {
        return mButtonCancel;
    }

    public String getSubmitButtonText() {
        return mButtonSubmit;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getSecondaryDescription() {
        return mDescription1;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    private String mTitle;
    private String mDescription;
    private String mDescription1;
    private String mButtonCancel;
    private String mButtonSubmit;
    private String mPictureUrl;

    /**
     * All six values are read once here from promoDialog, which must not be null; the getters
     * return these copies.
     */
    public PostcardCampaignDialogData(PromoDialogResponse.PromoDialog promoDialog){
        mTitle = promoDialog.getTitle();
        mDescription = promoDialog.getDescription();
        mDescription1 = promoDialog.getSecondaryDescription();
        mButtonCancel = promoDialog.getCancelButtonText();
        mButtonSubmit = promoDialog.getSubmitButtonText();
        mPictureUrl = promoDialog.getPicture();

    }
}
