/*
 * Feeds a list of Document records into a RecyclerView, one inflated item layout per row.
 * onCreateViewHolder inflates the row and builds a ViewHolder that looks up its views and keeps
 * the click and long-click listeners held at that moment. onBindViewHolder then fills the title,
 * description, author, a formatted creation date and a thumbnail loaded through ImageLoader. Call
 * the listener setters before rows are created: each holder keeps the listeners it was given, so a
 * later change reaches only holders built afterwards.
 */
package com.syvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.model.Document;
import com.syvolin.myutils.ImageLoader;
import com.syvolin.yinquan.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

    /**
     * Held by reference, so changes to the caller's list show up on the next bind. It must be
     * non-null because getItemCount reads its size.
     */
    public ArrayList<Document> datas = null;
    public Context mContext;
    public String[] colorStr = {"#ff0000","#ffff00","#0000ff"};
    public MyItemClickListener mItemClickListener;
    public MyItemLongClickListener mItemLongClickListener;

    public MyAdapter(ArrayList<Document> datas) {
        this.datas = datas;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Taken from the parent on every creation, so it stays null until the first row is
        // created.
        mContext = parent.getContext();

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);

        // The current listener references are handed over here, so this holder keeps whichever
        // listeners were set when it was built.
        ViewHolder viewHolder = new ViewHolder(view, mItemClickListener, mItemLongClickListener);
        return viewHolder;
    }

    public void setOnItemClickListener(MyItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public void setOnItemLongClickListener(MyItemLongClickListener listener) {
        this.mItemLongClickListener = listener;
    }

    /**
     * Treats createTime as whole seconds since the epoch and multiplies by 1000 to get
     * milliseconds. It formats the result as year-month-day in the default time zone. Text that is
     * not a decimal long makes Long.valueOf throw NumberFormatException.
     */
    private String changeTime(String createTime){
        long longTime = Long.valueOf(createTime);
        Date date = new Date(longTime * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.mTittleTextView.setText( datas.get(position).getTitle() );
        viewHolder.mDescriptionTextView.setText( datas.get(position).getDescription() );
        // Only the literal text "null" hides the author. The else branch restores VISIBLE because
        // a recycled holder may still be hidden from an earlier row.
        if("null".equals(datas.get(position).getAuthor())){
            viewHolder.mAuthorTextView.setVisibility(View.GONE);
        } else {
            viewHolder.mAuthorTextView.setVisibility(View.VISIBLE);
            viewHolder.mAuthorTextView.setText( datas.get(position).getAuthor() );
        }
        viewHolder.mCreateTimeTextView.setText( changeTime(datas.get(position).getCreate_time() ));
        // The thumbnail view is retagged with its current row before each load, since recycled
        // views move between rows.
        viewHolder.mThumbImageView.setTag("" + position);
        L.l("====img url:"+datas.get(position).getRealThumb());

        ImageLoader mImageLoader = ImageLoader.getInstance(ImageLoader.mThreadCount, ImageLoader.Type.LIFO);
        mImageLoader.loadImage(datas.get(position).getRealThumb(), viewHolder.mThumbImageView);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener,View.OnLongClickListener{
        public TextView mTittleTextView,mDescriptionTextView,mAuthorTextView,mCreateTimeTextView;
        public ImageView mThumbImageView;
        public LinearLayout mKeywordLayout;
        private MyItemClickListener mListener;

        private MyItemLongClickListener mLongClickListener;

        public ViewHolder(View itemView,MyItemClickListener listener,MyItemLongClickListener longClickListener) {
            super(itemView);

            mTittleTextView             = itemView.findViewById(R.id.article_title);
            mDescriptionTextView        = itemView.findViewById(R.id.description);
            mAuthorTextView             = itemView.findViewById(R.id.author);
            mCreateTimeTextView         = itemView.findViewById(R.id.create_time);
            mThumbImageView             = itemView.findViewById(R.id.thumb);
            mKeywordLayout              = itemView.findViewById(R.id.keyword_layhout);

            mListener = listener;
            mLongClickListener = longClickListener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mListener != null){
                mListener.onItemClick(v,getPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(mLongClickListener !=null){
                mLongClickListener.onItemLongClick(v,getPosition());
            }
            // Always returns true, which consumes the long press so the ordinary click handler
            // does not also fire, even when no listener is set.
            return true;
        }
    }

    public static   interface MyItemClickListener{
        public void onItemClick(View view,int position);
    }

    public static interface MyItemLongClickListener{
        public void onItemLongClick(View view, int position);
    }

}
