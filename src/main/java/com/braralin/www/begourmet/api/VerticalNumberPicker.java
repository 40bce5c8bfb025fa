/*
 * Compound view that inflates a layout holding a number field and two buttons. Each press adds -1
 * or +1 to the field's parsed value and clamps the result to min and max. getValue and setValue
 * read and write the same EditText as text, and the button handlers go through getValue.
 */
package com.braralin.www.begourmet.api;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.braralin.www.begourmet.R;

import javax.annotation.Nullable;

public class VerticalNumberPicker extends LinearLayout {

   private EditText et_number;
   /**
    * Both bounds start at 0, so until setMin and setMax are called, every button press clamps the
    * value to 0.
    */
   private int min;
   private int max;

   public VerticalNumberPicker(Context context, @Nullable  AttributeSet attrs) {
      super(context, attrs);

      inflate(context, R.layout.numberpicker_vertical,this);

      this.et_number = (EditText) findViewById(R.id.et_number);

      Button btn_less = (Button) findViewById(R.id.btn_less);
      Button btn_more = (Button) findViewById(R.id.btn_more);

      btn_less.setOnClickListener(new AddHandler(-1));
      btn_more.setOnClickListener(new AddHandler(+1));
   }

   /**
    * Empty or unparsable text logs the error and returns 0, and a press then starts counting from
    * 0.
    */
   public int getValue(){
      int val = 0;

      if( this.et_number != null )
         try{
            val = Integer.parseInt(this.et_number.getText().toString());
         }catch (NumberFormatException e){
            Log.e("HorizontalNumberPicker", e.toString());
         }

      return val;
   }

   public void setValue(int val){
      if( this.et_number != null )
         this.et_number.setText(String.valueOf(val));
   }

   private class AddHandler implements OnClickListener{
      final int diff;

      public AddHandler(int dif){
         diff = dif;
      }
      public void onClick(View v) {
         int val = getValue() + diff;

         // Compares against the current min and max on every press. The min check runs first, so
         // if min exceeds max the result is min. Example: value 9 with max 9 and diff +1 stays 9.
         if( val < min ) val = min;
         else if( val > max ) val = max;

         et_number.setText(String.valueOf(val));
      }
   }


   public int getMin() {
      return min;
   }

   public void setMin(int min) {
      this.min = min;
   }

   public int getMax() {
      return max;
   }

   public void setMax(int max) {
      this.max = max;
   }

}
