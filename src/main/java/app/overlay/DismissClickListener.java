/*
 * Dialog button listener that dismisses the clicked dialog for any button.
 */
package app.overlay;

import android.content.DialogInterface;

// 关闭窗口的点击事件监听器
public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface d, int i) {
        d.dismiss();
    }
}
