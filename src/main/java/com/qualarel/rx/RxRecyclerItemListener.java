/*
 * Callback that receives a clicked view and the data item it shows.
 */
package com.qualarel.rx;

import android.view.View;

public interface RxRecyclerItemListener {
    void onItemClicked(View v, Object item);
}
