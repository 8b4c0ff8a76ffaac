/*
 * Callback pair that receives the View on a button press and on its release.
 */
package com.dormero.horotalk.ui.component;

import android.view.View;

interface OnButtonActionListener {
  void onButtonDown(View v);
  void onButtonUp(View v);
}
