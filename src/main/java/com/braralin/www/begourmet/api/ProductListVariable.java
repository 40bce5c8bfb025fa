/*
 * Observable holder that forwards product list and quantity changes to a single registered
 * listener. It stores neither value, and with no listener set, setVariable and updateQuantity do
 * nothing.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.api.entities.Product;

import java.util.List;

public class ProductListVariable {

    private onValueChangeListener mValueChangeListener;

    public interface onValueChangeListener{
        void onChange(List<Product> product);
        /**
         * Receives the quantity value passed to updateQuantity unchanged.
         */
        void onUpdateQuantity(int quantityChange);
    }

    public void setVariable(List<Product> products){
        if (mValueChangeListener != null){
            mValueChangeListener.onChange(products);
        }
    }
    public void updateQuantity(int quantity){
        if (mValueChangeListener != null){
            mValueChangeListener.onUpdateQuantity(quantity);
        }
    }

    public onValueChangeListener getValueChangeListener() {
        return mValueChangeListener;
    }

    /**
     * A new listener replaces the previous one, and null turns notifications off.
     */
    public void setValueChangeListener(onValueChangeListener mValueChangeListener) {
        this.mValueChangeListener = mValueChangeListener;
    }
}
