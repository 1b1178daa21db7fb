/*
 * Shows wallpapers in a two-column grid. It has two modes: all stored wallpapers paged 20 at a
 * time, or one category's wallpapers loaded at once. Without a category argument, it first fetches
 * the server list through HttpHandler and stores every item in WallpaperManager. It then runs
 * AsyncWallpaper to show the first page, and reaching the end of the grid calls addData for each
 * later page. With a category, AsyncWallpaper runs straight away against that category. The
 * counters pageSize, pagination and countSizeItem are shared by the task, the scroll listener and
 * addData, and isLoading and isEndPage decide when the scroll listener may ask for more.
 */
package com.syreno.mlwallpapersnew.fragment

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.syreno.mlwallpapersnew.R
import com.syreno.mlwallpapersnew.activity.MainActivity
import com.syreno.mlwallpapersnew.activity.ViewWallpaperActivity
import com.syreno.mlwallpapersnew.managers.WallpaperManager
import com.syreno.mlwallpapersnew.model.MLCategory
import com.syreno.mlwallpapersnew.model.MLWallpaper
import com.syreno.mlwallpapersnew.utils.HttpHandler
import com.syreno.mlwallpapersnew.utils.Utils
import com.squareup.picasso.Picasso

class DashboardFragment : Fragment() {
    /**
     * Upper bound for paging. It is replaced by the manager's stored count when the view is
     * created and again after the server list has been stored.
     */
    private var countSizeItem = 20
    /**
     * Size of the last page read; pagination is the offset of the next page. For example, after
     * pages of 20 and 7, pageSize is 7 and pagination is 27.
     */
    private var pageSize: Int = 0
    private var pagination: Int = 0
    private lateinit var mlWallpaperManager: WallpaperManager
    private lateinit var loadingProgress: ProgressBar
    private lateinit var tvLoadingContent: TextView
    private lateinit var tvNoContent: TextView
    private lateinit var recyclerView: RecyclerView
    private var data: MLCategory? = null
    /**
     * Set while a delayed addData is pending, so further scroll events do not queue more loads.
     */
    private var isLoading: Boolean = false
    private var isEndPage = false

    private lateinit var httpHandlerWp: HttpHandler

    private lateinit var gridLayoutManager: GridLayoutManager

    private lateinit var adapter: DashboardAdapter

    /**
     * Parses the JSON array into MLWallpaper objects, adds each to the manager and refreshes
     * countSizeItem. Both success and error then run asyncWallpaper, so the grid still shows
     * stored items when the request fails.
     */
    private val responseListener = object : HttpHandler.ResponseListener {
        override fun onSuccessResponse(response: String?) {
            if (response != null) {
                val listType = object : TypeToken<java.util.ArrayList<MLWallpaper>>() {}.type
                val list: ArrayList<MLWallpaper> = Utils.JsonToObject(response, listType)
                val wallpaperManager = WallpaperManager.getInstance(context!!)
                for (mlWallpaper in list) {
                    wallpaperManager.add(mlWallpaper)
                }
                countSizeItem = wallpaperManager.getList().size
            }
            asyncWallpaper.execute()
        }

        override fun onErrorResponse(error: String?) {
            asyncWallpaper.execute()
        }
    }


    private val mScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            scrolling()
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            scrolling()
        }

        // Loads the next page once the end of the list comes into view
        private fun scrolling() {
            val visibleItemCount = gridLayoutManager.childCount
            val totalItemCount = gridLayoutManager.itemCount
            val pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition()
            // Loads continue while pagination is below countSizeItem + 1; with 45 stored items,
            // pagination may be up to 45. Outside this case the adapter is simply refreshed.
            if (!isLoading && pagination < countSizeItem + 1 && !isEndPage) {
                // The bottom is in view when first visible plus visible count reaches the total.
                // For example, 16 + 4 >= 20 in a 20-item grid. pastVisiblesItems is -1 when
                // nothing is shown, which blocks loading.
                if (visibleItemCount + pastVisiblesItems >= totalItemCount && pastVisiblesItems >= 0 && totalItemCount >= pageSize) {

                    isLoading = true
                    // addData runs 600 ms later on this thread's looper, and isLoading stays true
                    // until addData clears it.
                    Handler().postDelayed({ addData() }, 600)


                }
            } else {
                adapter.notifyDataSetChanged()
            }
        }
    }

    private lateinit var asyncWallpaper: AsyncWallpaper

    /**
     * doInBackground reads from the manager off the main thread and writes pageSize and pagination
     * back into the fragment. onPostExecute runs on the main thread, hides the progress views and
     * replaces the adapter's list.
     */
    class AsyncWallpaper(private var dashboardFragment: DashboardFragment) : AsyncTask<Void, Void, Pair<Boolean, ArrayList<MLWallpaper>>>() {
        /**
         * Taken at construction, so the fragment must already have a context.
         */
        private val manager = WallpaperManager.getInstance(dashboardFragment.context!!)

        override fun doInBackground(vararg params: Void?): Pair<Boolean, ArrayList<MLWallpaper>> {
            val list = if (dashboardFragment.data != null) {
                manager.getListFromCategory(dashboardFragment.data!!.id.toInt())
            } else {
                manager.getList(dashboardFragment.pagination, 20)
            }
            // A non-empty result advances pagination by its size, so the next addData continues
            // after it. For example, a first page of 20 leaves pagination at 20.
            return if (list.size > 0) {
                dashboardFragment.pageSize = list.size
                dashboardFragment.pagination += dashboardFragment.pageSize
                Pair(first = true, second = list)
            } else {
                Pair(first = false, second = list)
            }

        }

        override fun onPostExecute(result: Pair<Boolean, ArrayList<MLWallpaper>>) {
            dashboardFragment.updateUI(result.first)
            dashboardFragment.loadData(result.second)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_content, container, false)
        recyclerView = view.findViewById(R.id.recycler_wallpaper)
        gridLayoutManager = GridLayoutManager(activity, 2)
        adapter = DashboardAdapter(context!!)
        asyncWallpaper = AsyncWallpaper(this)
        loadingProgress = view.findViewById(R.id.loading_progress)
        tvLoadingContent = view.findViewById(R.id.loading_content)
        tvNoContent = view.findViewById(R.id.tv_no_content)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = adapter


        // Sizes each cell to an equal share of the grid width, for example 1080 / 2 = 540 px. The
        // inequality check matters because notifying triggers another layout; without it, each
        // layout would notify again.
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener {
            val size = recyclerView.width / gridLayoutManager.spanCount
            if (adapter.itemSize != size) {
                adapter.itemSize = size
                adapter.notifyDataSetChanged()
            }
        }
        httpHandlerWp = HttpHandler("GET", Utils.URL_LIST_WP, null, responseListener)
        mlWallpaperManager = WallpaperManager.getInstance(context!!)
        // Total stored items at view creation, taken again once the server's list is stored. Paging
        // stops near this count.
        countSizeItem = mlWallpaperManager.getList().size
        // With a category, the title is set, navigation is hidden and no scroll listener is added,
        // so that mode never pages. Otherwise the fetch starts and paging is enabled.
        if (arguments != null) {
            data = arguments!!.getSerializable(EXTRA_CATEGORY) as MLCategory
            (activity as MainActivity).supportActionBar!!.title = data!!.category
            (activity as MainActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            asyncWallpaper.execute()
            (activity as MainActivity).hideNavigation()
            (activity as MainActivity).bottomNavigationBehavior.setScrollingNavigation(false)
        } else {
            httpHandlerWp.start()
            recyclerView.addOnScrollListener(mScrollListener)
        }
        return view
    }

    override fun onDestroyView() {
        // A pending addData means the activity's loading indicator may still be visible.
        if (isLoading) {
            (activity as MainActivity).hideLoad()
        }
        super.onDestroyView()
    }

    /**
     * Appends the next block of up to 20 stored items at offset pagination. Paging ends when
     * pagination equals countSizeItem; with 45 items, pages of 20, 20 and 5 reach 45. An empty
     * result leaves pagination unchanged.
     */
    fun addData() {
        val list = mlWallpaperManager.getList(pagination, 20)
        pageSize = list.size
        pagination += pageSize

        isLoading = false
        if (list.size > 0) {
            adapter.listWallpaper.addAll(list)
        }
        adapter.notifyDataSetChanged()
        if (pagination == countSizeItem) {
            isEndPage = true
        }
    }

    override fun onDestroy() {
        // Stops the server request if it is still running when the fragment goes away.
        httpHandlerWp.cancel()
        super.onDestroy()
    }

    /**
     * Replaces the list rather than appending to it; used for the first result from
     * AsyncWallpaper.
     */
    private fun loadData(listWallpaper: ArrayList<MLWallpaper>) {
        adapter.listWallpaper = listWallpaper
        adapter.notifyDataSetChanged()
    }

    private fun updateUI(hasItems: Boolean) {
        // The empty-state text is only ever shown, never hidden again, while the loading views are
        // always hidden.
        if (!hasItems) {
            tvNoContent.visibility = View.VISIBLE
        }
        loadingProgress.visibility = View.GONE
        tvLoadingContent.visibility = View.GONE
    }

    class DashboardAdapter(var context: Context) : RecyclerView.Adapter<DashboardAdapter.ViewHolder>() {
        /**
         * Starts from the dimension resource until the layout listener sets the width-based size.
         */
        var itemSize = context.resources.getDimensionPixelSize(R.dimen.size_image_item)
        var listWallpaper = arrayListOf<MLWallpaper>()


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_grid_wallpaper_item, parent, false)!!
            val layoutParams = view.layoutParams
            // Cells are square, with both sides set to itemSize when the holder is created.
            layoutParams.width = itemSize
            layoutParams.height = itemSize
            view.layoutParams = layoutParams
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = listWallpaper.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val data = listWallpaper[position]

            holder.title.text = data.title

            // The thumbnail URL is REQUEST_THUMBNAIL followed by the wallpaper name. Picasso shows
            // the placeholder while loading and the error drawable if loading fails.
            Picasso.get().load(Utils.REQUEST_THUMBNAIL + data.name).placeholder(AppCompatResources.getDrawable(context, R.drawable.image_placeholder)!!)
                    .error(AppCompatResources.getDrawable(context, R.drawable.image_error)!!).into(holder.imageView)
            // Reused holders must have the badge cleared explicitly; an empty string hides the
            // frame.
            if (Utils.isDayOfMonthToday(data.time)) {
                holder.setBadge("new")
            } else {
                holder.setBadge("")
            }
        }


        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var title: TextView = itemView.findViewById(R.id.title)
            var imageView: AppCompatImageView = itemView.findViewById(R.id.image)

            var badge: TextView = itemView.findViewById(R.id.badge)
            var frameBadge: FrameLayout = itemView.findViewById(R.id.frame_badge)

            init {
                itemView.setOnClickListener(this)
            }

            /**
             * Requires the adapter's context to be a MainActivity. Shows an interstitial, then
             * opens ViewWallpaperActivity with the tapped wallpaper as an extra.
             */
            override fun onClick(v: View?) {
                (context as MainActivity).showInterstitial()
                val wallpaper = listWallpaper[position]
                val intent = Intent(context, ViewWallpaperActivity::class.java)
                intent.putExtra(ViewWallpaperActivity.EXTRA_WALLPAPER, wallpaper)
                context.startActivity(intent)
            }

            fun setBadge(badgeText: String) {
                if (badgeText.isEmpty()) {
                    frameBadge.visibility = View.GONE
                } else {
                    badge.text = badgeText
                    frameBadge.visibility = View.VISIBLE
                }

            }
        }


    }

    companion object {
        /**
         * Argument key under which the serialized MLCategory is passed in.
         */
        const val EXTRA_CATEGORY = "category_id"
    }

    /**
     * Runs for 2100 ms with 100 ms ticks, about 21 ticks. Each tick raises time by one and reports
     * it with pageSize to the activity. onFinish calls addData and resets the count.
     */
    private val countDownTimer = object : CountDownTimer(2100, 100) {
        var time = 0L

        override fun onFinish() {
            addData()
            time = 0L
        }

        override fun onTick(millisUntilFinished: Long) {
            time += 1
            (activity as MainActivity).updateProgressCount(time.toInt(), pageSize)
        }
    }
}
