/*
 * Shows the user's favorite wallpapers in a two-column grid and loads them from FavoriteManager
 * twenty at a time. onCreateView sets up the views, resets the paging fields and starts
 * AsyncFavorite. AsyncFavorite reads the first page off the main thread, then passes it to
 * updateUI and loadData in onPostExecute. After that, the scroll listener calls addData 600 ms
 * after the last row comes into view, and addData appends the next page to FavoriteAdapter. The
 * fields pagination, pageSize, isLoading and isEndPage are shared by all three paths and decide
 * whether another page is requested.
 */
package com.syreno.mlwallpapersnew.fragment

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.syreno.mlwallpapersnew.R
import com.syreno.mlwallpapersnew.activity.ViewWallpaperActivity
import com.syreno.mlwallpapersnew.managers.FavoriteManager
import com.syreno.mlwallpapersnew.model.MLWallpaper
import com.syreno.mlwallpapersnew.utils.Utils
import com.squareup.picasso.Picasso

class FavoriteFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var adapter: FavoriteAdapter
    private lateinit var favoriteManager: FavoriteManager
    private lateinit var asyncFavorite: AsyncFavorite
    private lateinit var loadingProgress:ProgressBar
    private lateinit var tvLoadingContent:TextView
    private lateinit var tvNoContent:TextView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view=inflater.inflate(R.layout.fragment_content,container,false);
        recyclerView=view.findViewById(R.id.recycler_wallpaper)
        gridLayoutManager= GridLayoutManager(activity,2)
        adapter= FavoriteAdapter(context!!)
        recyclerView.layoutManager=gridLayoutManager
        recyclerView.adapter=adapter;
        asyncFavorite= AsyncFavorite(this)
        loadingProgress=view.findViewById(R.id.loading_progress)
        tvLoadingContent=view.findViewById(R.id.loading_content)
        tvNoContent=view.findViewById(R.id.tv_no_content)

        recyclerView.layoutManager=gridLayoutManager
        // Size each grid cell to an equal share of the list width
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // With a 1080-pixel-wide list and 2 spans, each cell becomes 540 pixels. The check
                // below skips the refresh when the size is unchanged, because this listener runs
                // on every layout pass.
                val widthView=recyclerView.width/gridLayoutManager.spanCount
                if(adapter.itemSize!=widthView){
                    adapter.itemSize=widthView
                    adapter.notifyDataSetChanged()
                }

            }

        })
        favoriteManager= FavoriteManager.getInstance(context!!)
        // countItemSize holds the total number of favorites. addData compares the offset against
        // it to mark the end of paging.
        countItemSize = favoriteManager.getList().size
        // A rebuilt view starts with an empty adapter, so paging starts again from the first page.
        pagination = 0
        isEndPage = false
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(mScrollListener)
        // An AsyncTask instance can be executed only once, so a new asyncFavorite is created each
        // time a view is built.
        asyncFavorite.execute()


        return view;
    }
    /**
     * These defaults of 20 and 0 are overwritten in onCreateView and by the first page load.
     */
    var countItemSize=20
    var pageSize=0
    var pagination=0
    var isEndPage=false
    var isLoading=false;
    private val mScrollListener=object : RecyclerView.OnScrollListener(){
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            scrolling()
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            scrolling()
        }
        // Loads the next page once the last item becomes visible
        private fun scrolling()
        {
            val visibleItemCount = gridLayoutManager.childCount
            val totalItemCount = gridLayoutManager.itemCount
            val firstVisibleItem= gridLayoutManager.findFirstVisibleItemPosition()
            // No page is requested while one is pending, once the end is reached, or once the
            // offset passes the total. In those cases the adapter is only refreshed.
            if(!isLoading && pagination<countItemSize+1 && !isEndPage){
                // This is true when the visible window reaches the last loaded item. For example,
                // 6 children starting at position 14 with 20 items loaded gives 20 >= 20.
                if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                    if (firstVisibleItem >= 0) {
                        // pageSize is the size of the last page fetched. With 20 items loaded and
                        // a last page of 20, this check passes.
                        if (totalItemCount >= pageSize) {
                            // It is set before the delay so that scroll callbacks during the 600
                            // ms wait do not queue more addData calls.
                            isLoading = true
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    addData()
                                }
                            }, 600)
                        }

                    }
                }
            }else{
                adapter.notifyDataSetChanged()

            }

        }
    }
    fun addData(){
        val list=favoriteManager.getList(pagination,20);
        pageSize=list.size;
        // pagination is an offset that moves by the items actually returned. With 45 favorites,
        // pages of 20, 20 and 5 bring it to 45.
        pagination+=pageSize;
        isLoading=false;
        if(list.size>0){
            adapter.listFavorite.addAll(list)
        }
        adapter.notifyDataSetChanged()
        // The comparison needs exact equality. With 45 favorites, the offset reaches 45 after the
        // third page and paging stops.
        if(pagination==countItemSize){
            isEndPage=true;
        }

    }

    private fun loadData(listFavorite:ArrayList<MLWallpaper>){
        // This replaces the whole list with the first page instead of appending to it, so it has
        // to run before addData adds later pages.
        adapter.listFavorite=listFavorite
        adapter.notifyDataSetChanged()

    }
    /**
     * The empty-state text is shown only when the first page had no items. The loading spinner and
     * its text are hidden in both cases.
     */
    private fun updateUI(hasItems:Boolean){
        if(!hasItems)
        tvNoContent.visibility=View.VISIBLE
        loadingProgress.visibility=View.GONE
        tvLoadingContent.visibility=View.GONE
    }
    class FavoriteAdapter(var context:Context) : RecyclerView.Adapter<FavoriteAdapter.ViewHolder>() {
        var listFavorite = ArrayList<MLWallpaper>()
        /**
         * This is the starting cell size from a dimension resource. The global layout listener
         * replaces it with the list width divided by the span count.
         */
        var itemSize = context.resources.getDimensionPixelSize(R.dimen.size_image_item);

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val mlWallpaper = listFavorite.get(position)
            holder.title.text = mlWallpaper.title
            Picasso.get().load(Utils.REQUEST_THUMBNAIL + mlWallpaper.name)
                .placeholder(AppCompatResources.getDrawable(context, R.drawable.image_placeholder)!!)
                .error(AppCompatResources.getDrawable(context, R.drawable.image_error)!!)
                .into(holder.imageView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_grid_wallpaper_item, parent, false)
            val paramsViewRoot = view.layoutParams;
            // Each cell is made square, using the itemSize that is current when its holder is
            // created.
            paramsViewRoot.width = itemSize;
            paramsViewRoot.height = itemSize
            view.layoutParams = paramsViewRoot;
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return listFavorite.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),View.OnClickListener {
            lateinit var title: TextView
            lateinit var frameBadge:FrameLayout
            lateinit var imageView: AppCompatImageView

            init {
                title = itemView.findViewById(R.id.title)
                imageView = itemView.findViewById(R.id.image)
                frameBadge=itemView.findViewById(R.id.frame_badge)
                itemView.setOnClickListener(this)
                // The badge is hidden on every favorite cell.
                frameBadge.visibility=View.GONE
            }

            override fun onClick(v: View?) {
                // position is the holder's position at click time and indexes the same list the
                // holder was bound from.
                val wallpaper=listFavorite.get(position)
                // The adapter's context is the fragment's host activity, passed in onCreateView.
                val intent=Intent(context,ViewWallpaperActivity::class.java)
                intent.putExtra(ViewWallpaperActivity.EXTRA_WALLPAPER,wallpaper)
                context.startActivity(intent)


            }
        }
    }
    class AsyncFavorite(private var favoriteFragment: FavoriteFragment):AsyncTask<Void,Void,Pair<Boolean,ArrayList<MLWallpaper>>>(){
        /**
         * The manager is obtained from the fragment's context when the task is constructed, so the
         * fragment must be attached then, as it is inside onCreateView.
         */
        private val manager=FavoriteManager.getInstance(favoriteFragment.context!!)
        override fun doInBackground(vararg voids: Void?): Pair<Boolean, ArrayList<MLWallpaper>> {


            // The first page starts at the current offset, which onCreateView sets to 0. The
            // offset fields are written here, on the background thread.
            val list=manager.getList(favoriteFragment.pagination,20)
            // The offset moves only when items come back. An empty result leaves pagination
            // unchanged and sends false so that updateUI shows the empty-state text.
            if(list.size>0){
                favoriteFragment.pageSize=list.size
                favoriteFragment.pagination+=favoriteFragment.pageSize
                return Pair(true,list)
            }
            return Pair(false,list)
        }

        override fun onPostExecute(result: Pair<Boolean, ArrayList<MLWallpaper>>) {
            // onPostExecute runs on the main thread after doInBackground, so the view changes in
            // updateUI and loadData happen on that thread.
            favoriteFragment.updateUI(result.first)
            favoriteFragment.loadData(result.second)
        }

    }
}
