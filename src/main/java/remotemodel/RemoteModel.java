/*
 * Holds the three values that identify a remote model and bases equality, hashing and text output
 * on exactly those. Two static enum maps keyed by BaseModel are shared by every instance and
 * subclass.
 */
package remotemodel;

import androidx.annotation.NonNull;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.mlkit.common.sdkinternal.ModelType;
import com.google.mlkit.common.sdkinternal.model.BaseModel;

import java.util.EnumMap;
import java.util.Map;

/** Common abstract base class for all types of remote models. */
public abstract class RemoteModel {

    public static final Map modelIdentifiers =
            new EnumMap<>(BaseModel.class);
    @NonNull
    public static final Map modelSettings =
            new EnumMap<>(BaseModel.class);
    public BaseModel baseModel;
    public ModelType modelType;
    public String modelName;

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof RemoteModel)) {
            // The instanceof check admits any subclass, so instances of two different subclasses
            // with equal fields compare equal.
            return false;
        } else {
            RemoteModel remoteModel = (RemoteModel) obj;
            return Objects.equal(modelName, remoteModel.modelName)
                    && Objects.equal(baseModel, remoteModel.baseModel)
                    && Objects.equal(modelType, remoteModel.modelType);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal models hash alike.
        return Objects.hashCode(modelName, baseModel, modelType);
    }

    @NonNull
    @Override
    public String toString() {
        MoreObjects.ToStringHelper mlsdkVersionHelper = MoreObjects.toStringHelper("RemoteModel");
        mlsdkVersionHelper.add("modelName", modelName);
        mlsdkVersionHelper.add("baseModel", baseModel);
        mlsdkVersionHelper.add("modelType", modelType);
        // Gives text like RemoteModel{modelName=x, baseModel=y, modelType=z}.
        return mlsdkVersionHelper.toString();
    }
}
