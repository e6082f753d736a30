package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product, one element of {@link ProductList}. It keeps the JSON object it was
 * built from; no caller reads single keys, so it has no per-key getters.
 */
public class Product implements Parcelable, Serializable {

    private static final long serialVersionUID = 6473219580136614071L;

    /**
     * Necessary to make it {@link Parcelable}.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {

        @Override
        public Product createFromParcel(final Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(final int size) {
            return new Product[size];
        }
    };

    /**
     * The product's JSON object. JSONObject is not Serializable, so it is written as its string
     * by writeObject and parsed again by readObject.
     */
    private transient JSONObject mJson;

    /**
     * {@link Parcelable} constructor.
     *
     * @param in
     */
    public Product(final Parcel in) {
        this.mJson = parse(in.readString());
    }

    /**
     * Constructor from {@link JSONObject}.
     *
     * @param jsonObject
     */
    public Product(final JSONObject jsonObject) {
        // ProductList passes null for a non-object element; that gives an empty object.
        this.mJson = jsonObject != null ? jsonObject : new JSONObject();
    }

    /**
     * Constructor from JSON {@link String}.
     *
     * @param jsonString
     * @throws JSONException
     */
    public Product(final String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.mJson.toString());
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(this.mJson.toString());
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.mJson = parse((String) in.readObject());
    }

    /**
     * Parses a string written by writeToParcel or writeObject; a bad string gives an empty object.
     */
    private static JSONObject parse(final String jsonString) {
        try {
            return new JSONObject(jsonString);
        } catch (final JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
            return new JSONObject();
        }
    }

    /**
     * Get the {@link JSONObject} this product keeps (the same object, not a copy).
     *
     * @return
     */
    public JSONObject toJSONObject() {
        return this.mJson;
    }

    @Override
    public String toString() {
        return this.mJson.toString();
    }

    /**
     * @return The JSON indented by 2 spaces, or null when it cannot be converted.
     */
    public String toHumanReadableString() {

        String sz = null;

        try {
            sz = this.mJson.toString(2);
        } catch (final JSONException ex) {
            WarpUtils.warn("Failed converting Product JSON object to String", ex);
        }

        return sz;
    }

}
