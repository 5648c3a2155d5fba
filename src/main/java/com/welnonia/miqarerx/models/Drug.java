/*
 * Models a drug by name and formulary id, parceled after the base Model fields. Drug.Detailed
 * extends that layout with ptc and ptcDescription strings and an array of products. Product
 * describes one product with its identifying strings, two flags and two prices. Each private
 * Parcel constructor calls super first, then reads its own fields in the order its writeToParcel
 * writes them.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Drug extends Model {

    public final String name;
    /**
     * Not final, unlike name, so it can be changed after the drug is read.
     */
    public int formularyId;

    private Drug(Parcel input) {
        super(input);
        name = input.readString();
        formularyId = input.readInt();
    }

    @Override
    public String getDisplayedName() {
        return name;
    }

    public static final Creator<Drug> CREATOR = new Creator<Drug>() {
        @Override
        public Drug createFromParcel(Parcel in) {
            return new Drug(in);
        }

        @Override
        public Drug[] newArray(int size) {
            return new Drug[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeInt(formularyId);
    }

    public static class Detailed extends Drug {
        public final String ptc, ptcDescription;
        public final Product[] products;

        /**
         * super(input) runs Drug's constructor, which consumes the Model fields, name and
         * formularyId before the reads here.
         */
        private Detailed(Parcel input) {
            super(input);
            ptc = input.readString();
            ptcDescription = input.readString();
            // The count is read first to size the array that readTypedArray fills. writeToParcel
            // writes products.length for it, so products must be non-null when writing.
            products = new Product[input.readInt()];
            input.readTypedArray(products, Product.CREATOR);
        }

        public static final Creator<Detailed> CREATOR = new Creator<Detailed>() {
            @Override
            public Detailed createFromParcel(Parcel in) {
                return new Detailed(in);
            }

            @Override
            public Detailed[] newArray(int size) {
                return new Detailed[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(ptc);
            dest.writeString(ptcDescription);
            dest.writeInt(products.length);
            dest.writeTypedArray(products, 0);
        }
    }

    public static class Product extends Model {
        public final String din, productName, strength, route, form, mfr;
        public final boolean ic, lcaProduct;
        public final double price, lcaOrMacPrice;

        private Product(Parcel input) {
            super(input);
            din = input.readString();
            productName = input.readString();
            // ic sits between productName and strength in the stream, matching writeToParcel
            // rather than the declaration order; booleans travel as ints, 1 for true.
            ic = input.readInt() == 1;
            strength = input.readString();
            route = input.readString();
            form = input.readString();
            mfr = input.readString();
            lcaProduct = input.readInt() == 1;
            price = input.readDouble();
            lcaOrMacPrice = input.readDouble();
        }

        @Override
        public String getDisplayedName() {
            return productName;
        }

        public static final Creator<Product> CREATOR = new Creator<Product>() {
            @Override
            public Product createFromParcel(Parcel in) {
                return new Product(in);
            }

            @Override
            public Product[] newArray(int size) {
                return new Product[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(din);
            dest.writeString(productName);
            dest.writeInt(ic ? 1 : 0);
            dest.writeString(strength);
            dest.writeString(route);
            dest.writeString(form);
            dest.writeString(mfr);
            dest.writeInt(lcaProduct ? 1 : 0);
            // The two prices go last as doubles, price before lcaOrMacPrice, and are read back in
            // that order.
            dest.writeDouble(price);
            dest.writeDouble(lcaOrMacPrice);
        }
    }
}
