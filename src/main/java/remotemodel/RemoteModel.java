package remotemodel;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.mlkit_common.p0_2;
import com.google.android.gms.internal.mlkit_common.q0_2;
import com.google.mlkit.common.sdkinternal.ModelType;
import com.google.mlkit.common.sdkinternal.model.BaseModel;

import java.util.EnumMap;
import java.util.Map;

import common.ObjectHelper;

/** Common abstract base class for all types of remote models. */
public abstract class RemoteModel {

    /**
     * Shared by every instance. Keys must be BaseModel constants, because the EnumMap is built
     * from BaseModel.class.
     */
    public static final Map modelIdentifiers =
            new EnumMap<>(BaseModel.class);
    @NonNull
    public static final Map modelSettings =
            new EnumMap<>(BaseModel.class);
    public BaseModel baseModel;
    public ModelType modelType;
    public String modelName;

    /**
     * Two models are equal only when modelName, baseModel and modelType all match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof RemoteModel)) {
            return false;
        } else {
            RemoteModel remoteModel = (RemoteModel) obj;
            return ObjectHelper.equal(modelName, remoteModel.modelName)
                    && ObjectHelper.equal(baseModel, remoteModel.baseModel)
                    && ObjectHelper.equal(modelType, remoteModel.modelType);
        }
    }

    /**
     * Hashes exactly the fields that equals compares. Change both together, or hash-based sets and
     * maps will stop finding equal models.
     */
    @Override
    public int hashCode() {
        return ObjectHelper.hash(modelName, baseModel, modelType);
    }

    /**
     * Reports the same three fields that equality uses.
     */
    @NonNull
    @Override
    public String toString() {
        p0_2 mlsdkVersionHelper = q0_2.a("RemoteModel");
        mlsdkVersionHelper.a("modelName", modelName);
        mlsdkVersionHelper.a("baseModel", baseModel);
        mlsdkVersionHelper.a("modelType", modelType);
        return mlsdkVersionHelper.toString();
    }
}
