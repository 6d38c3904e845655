package il.co.eltevik.lupagroupa.book_configurator;

import il.co.eltevik.protocol.groupa.LupaMetaData;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * One icon-and-description entry shown for a density. SerializedName maps the fields to the keys "icon"
 * and "description".
 */
public class MetaData implements Serializable {

    private static final long serialVersionUID = 1L;
    @SerializedName("icon")
    private final String mIconUrl;
    @SerializedName("description")
    private final String mDescription;

    public MetaData(LupaMetaData data) {
        mIconUrl = data.getIconUrl();
        mDescription = data.getDescription();
    }

    public String getDescription() {
        return mDescription;
    }

    public String getIconUrl() {
        return mIconUrl;
    }
}
