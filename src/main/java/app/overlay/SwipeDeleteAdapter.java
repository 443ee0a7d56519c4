/*
 * Backs a list of string rows with a swipe layout, a delete button and a pin button, and edits the
 * given list in place. Drag moves arrive through onItemMoved; delete and pin clicks read the row
 * position from a per-view holder. After each click-driven change, refreshList redraws the rows
 * and closes any swiped-open row. The list must allow add and remove at any index.
 */
package app.overlay;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.huxq17.handygridview.scrollrunner.OnItemMovedListener;
import com.xiaoyehai.swipedelete.widget.SwipeLayout;
import com.xiaoyehai.swipedelete.widget.SwipeLayoutManager;

import ixlalor.gcfw.R;

import java.util.List;

public class SwipeDeleteAdapter extends BaseAdapter implements OnItemMovedListener, SwipeLayout.OnSwipeStateChangeListener {
    private final Context mContext;
    private List<String> mItems;
    private OnDeleteListener mDeleteListener;
    private View.OnClickListener mItemClickListener;

    public SwipeDeleteAdapter(Context ctx) {
        mContext = ctx;
    }

    public SwipeDeleteAdapter(Context ctx, List<String> data) {
        this(ctx);
        mItems = data;
    }

    /**
     * Removes first and then inserts. For example, moving 0 to 2 in [A,B,C] gives [B,C] and then
     * [B,C,A].
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        mItems.add(toPosition, mItems.remove(fromPosition));
    }

    
    @Override
    public boolean isFixed(int pos) {
        return false;
    }

    
    @Override
    public void onOpen(Object tag) {

    }

    
    @Override
    public void onClose(Object tag) {

    }

    /**
     * Created once for each inflated row. The pos field is rewritten on every bind, so click
     * handlers on recycled views read the current row.
     */
    private static class ViewHolder {
        private final TextView title, delete, top;
        private int pos;
        private final SwipeLayout swipeLayout;

        private ViewHolder(View view) {
            title = view.findViewById(R.id.item_name);
            delete = view.findViewById(R.id.item_delete);
            top = view.findViewById(R.id.item_pin);
            swipeLayout = view.findViewById(R.id.item_swipe);
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids change whenever items move.
        return position;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = View.inflate(mContext, R.layout.item_listview, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);

            // The listeners capture the holder instead of pos, because a recycled view gets a new
            // position at each bind.
            ViewHolder holder = viewHolder;
            viewHolder.title.setOnClickListener(this::onItemClick);
            viewHolder.delete.setOnClickListener(v -> onDeleteClick(holder, v));
            viewHolder.top.setOnClickListener(v -> onTopClick(holder, v));
            viewHolder.swipeLayout.setOnSwipeStateChangeListener(this);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.pos = pos;
        viewHolder.title.setText(mItems.get(pos));
        // The swipe layout is tagged with the row position, so its tag follows the current
        // binding.
        viewHolder.swipeLayout.setTag(pos);
        return view;
    }

    private void onItemClick(View v) {
        if (null != mItemClickListener) {
            mItemClickListener.onClick(v);
        }
    }

    private void onDeleteClick(ViewHolder viewHolder, View v) {
        int pos = viewHolder.pos;
        // Rejects a stale position, such as when the list shrank before the click.
        if (pos < 0 || pos >= mItems.size()) {
            return;
        }
        // When a listener is set, removing the item is left to it; the adapter only refreshes
        // afterwards.
        if (null != mDeleteListener) {
            mDeleteListener.onDelete(pos);
        } else {
            mItems.remove(pos);
        }
        refreshList();
    }

    private void onTopClick(ViewHolder viewHolder, View v) {
        int pos = viewHolder.pos;
        // Also skips position 0, which is already at the top. For example, pos 2 in [A,B,C] gives
        // [C,A,B].
        if (pos <= 0 || pos >= mItems.size()) {
            return;
        }
        mItems.add(0, mItems.remove(pos));
        refreshList();
    }

    public void refreshList() {
        // Closes the current swipe layout after the redraw, so an open row's buttons don't stay
        // showing on rows that now hold other items.
        notifyDataSetChanged();

        SwipeLayoutManager.getInstance()
                .closeCurrentLayout();
        SwipeLayoutManager.INSTANCE.clearCurrentLayout();
    }

    public void setOnItemClickListener(View.OnClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setOnDeleteListener(OnDeleteListener deleteListener) {
        mDeleteListener = deleteListener;
    }

    public interface OnDeleteListener {
        void onDelete(int pos);
    }
}
