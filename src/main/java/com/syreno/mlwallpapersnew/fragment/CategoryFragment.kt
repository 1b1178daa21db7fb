/*
 * Shows wallpaper categories as a two-column grid of square thumbnails, paging through category
 * rows held by CategoryManager. onCreateView starts a GET request, and the reply listener runs
 * AsyncCategory whether the request succeeds or fails. AsyncCategory reads the first 20 stored
 * rows off the main thread and hands them to the adapter. After that, the scroll listener calls
 * addData for each further page of 20 until the offset reaches the stored row count. The fields
 * pagination, pageSize, countSizeItem, isLoading and isEndPage hold the paging state shared by
 * these paths, and tapping a cell opens DashboardFragment for that category.
 */
package com.syreno.mlwallpapersnew.fragment

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.syreno.mlwallpapersnew.R
import com.syreno.mlwallpapersnew.activity.MainActivity
import com.syreno.mlwallpapersnew.managers.CategoryManager
import com.syreno.mlwallpapersnew.model.MLCategory
import com.syreno.mlwallpapersnew.utils.HttpHandler
import com.syreno.mlwallpapersnew.utils.Utils
import com.squareup.picasso.Picasso

class CategoryFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var adapter: CategoryAdapter

    private lateinit var asyncCategory: AsyncCategory
    private lateinit var loadingProgress: ProgressBar
    private lateinit var tvLoadingContent: TextView
    private lateinit var tvNoContent: TextView

    /**
     * Offset of the next stored row to read; AsyncCategory and addData both advance it by the
     * number of rows they got back.
     */
    private var pagination = 0//Select from
    /**
     * Rows returned by the last read; the scroll check waits until the adapter holds at least this
     * many items.
     */
    private var pageSize: Int = 0
    /**
     * Total stored rows; onCreateView overwrites this starting value, and paging ends once
     * pagination equals it.
     */
    private var countSizeItem: Int = 20//All item


    private lateinit var categoryManager: CategoryManager

    /**
     * Loading more databse when scrolling
     */


    private var isLoading = false
    /**
     * isEndPage is set by addData once every stored row is shown; isLoading blocks further page
     * requests while one is waiting out its delay.
     */
    private var isEndPage = false

    private val mScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            scrolling()
        }


        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            scrolling()
        }

        // Triggers at the bottom of the grid: with 20 items, first visible position 14 and 6
        // children on screen, 14 + 6 >= 20, so the next page is scheduled.
        private fun scrolling() {

            val visibleItemCount = gridLayoutManager.childCount
            val totalItemCount = gridLayoutManager.itemCount
            val pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition()

            // pagination < countSizeItem + 1 means the offset is at most the total; once loading
            // or at the end, every scroll event rebinds the whole grid instead.
            if (!isLoading && pagination < countSizeItem + 1 && !isEndPage) {
                if (visibleItemCount + pastVisiblesItems >= totalItemCount && pastVisiblesItems >= 0 && totalItemCount >= pageSize) {

                    // Set before posting so that scroll callbacks arriving during the 600 ms delay
                    // cannot queue more addData calls; addData clears it.
                    isLoading = true

                    // Add data from mSqLite to list
                    Handler().postDelayed({
                        addData()
                    }, 600)
                }
            } else {
                adapter.notifyDataSetChanged()
            }
        }
    }


    lateinit var httpHandlerCg: HttpHandler

    private val responseListener = object : HttpHandler.ResponseListener {

        override fun onSuccessResponse(response: String?) {
            response?.let {
                // The TypeToken keeps the generic element type, so the JSON array is decoded into
                // MLCategory objects rather than untyped maps.
                val listType = object : TypeToken<ArrayList<MLCategory>>() {}.type

                val listCategory: ArrayList<MLCategory> =
                    Utils.JsonToObject(response, listType)

                // context!! throws if the fragment has no context when the reply arrives.
                val manager = CategoryManager.getInstance(context!!)

                for (category in listCategory) {
                    manager.add(category)
                }
                // Refreshed after storing the downloaded categories, so the end-of-paging check
                // counts them.
                countSizeItem = manager.getList().size
            }

            //Load data from database

            asyncCategory.execute()
        }

        // On failure the grid still shows any rows stored in CategoryManager before this request.
        override fun onErrorResponse(error: String?) {
            //Load data from database
            asyncCategory.execute()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.fragment_content, container, false)

        recyclerView = root.findViewById(R.id.recycler_wallpaper)

        gridLayoutManager = GridLayoutManager(activity, 2)

        adapter = CategoryAdapter(context!!)
        // An AsyncTask can execute only once, so each new view gets its own task for the reply
        // listener to run.
        asyncCategory = AsyncCategory(this)

        loadingProgress = root.findViewById(R.id.loading_progress)
        tvLoadingContent = root.findViewById(R.id.loading_content)

        tvNoContent = root.findViewById(R.id.tv_no_content)

        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = adapter


        /**
         * Get width of layout
         */
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                // Each cell gets an equal share of the grid width, e.g. 1080 px / 2 spans = 540
                // px; the check avoids a rebind on every layout pass.
                val width = recyclerView.width / gridLayoutManager.spanCount

                if (adapter.itemSize != width) {
                    adapter.itemSize = width
                    adapter.notifyDataSetChanged()
                }
            }
        })


        // The listener runs asyncCategory and the adapter, so the request is started only at the
        // end of onCreateView, after both exist.
        httpHandlerCg = HttpHandler(
            "GET",
            "https://wallpaper-host.example/mlwallpaper/v1/list_category",
            null,
            responseListener
        )

        /**
         * Get count list mSqlite
         */

        categoryManager = CategoryManager.getInstance(context!!)

        // Row count stored before this screen's request completes; taken again when it stores its
        // list.
        countSizeItem = categoryManager.getList().size

        // Paging restarts from offset 0 with each new view, whose adapter starts empty.
        pagination = 0
        // pageSize starts at 0, so the first scroll check's totalItemCount >= pageSize holds even
        // before any rows are loaded.
        pageSize = pagination
        isLoading = false
        isEndPage = false

        recyclerView.addOnScrollListener(mScrollListener)


        val navigation = (activity as MainActivity).findViewById<BottomNavigationView>(R.id.navigation)

        // When the bottom navigation is not clickable, the title, up arrow, navigation bar and its
        // scroll behaviour are restored before this grid shows.
        if (!navigation.isClickable) {

            (activity as MainActivity).supportActionBar!!.setTitle(R.string.app_name)

            (activity as MainActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(false)

            (activity as MainActivity).showNavigation()

            (activity as MainActivity).bottomNavigationBehavior.setScrollingNavigation(true)

        }

        httpHandlerCg.start()

        return root

    }


    /**
     * Appends the next page of up to 20 rows, starting at offset pagination, and advances the
     * offset by the rows actually returned. With 45 rows the offset goes 0, 20, 40, 45.
     */
    fun addData() {

        val categories = categoryManager.getList(pagination, 20)


        pageSize = categories.size
        pagination += pageSize
        isLoading = false

        /** Add mSqlite list to apdater list */
        if (categories.size > 0) {
            adapter.listCategory.addAll(categories)
        }

        adapter.notifyDataSetChanged()


        // With 45 stored rows, pagination reaches 45 on the third call and no further page is
        // scheduled.
        if (pagination == countSizeItem) {
            isEndPage = true
        }
    }

    class CategoryAdapter(var context: Context) :
        RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

        /**
         * Starts from a dimension resource and is replaced by the layout listener; it is read only
         * when a new holder is created.
         */
        var itemSize = context.resources.getDimensionPixelSize(R.dimen.size_image_item)

        var listCategory: ArrayList<MLCategory> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            val root = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_grid_category_item, parent, false)

            // Width and height are set to the same value, so every cell is square.
            val params = root.layoutParams
            params.width = itemSize
            params.height = itemSize

            root.layoutParams = params


            return ViewHolder(root)
        }

        override fun getItemCount(): Int {
            return listCategory.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val category = listCategory[position]

            holder.title.text = category.category

            holder.badge.text = category.count.toString()

            // The thumbnail URL is the upload path with categoryDP appended; the placeholder shows
            // while loading and the error drawable on failure.
            Picasso.get().load("https://wallpaper-host.example/mlwallpaper/upload/thumbnail/" + category.categoryDP)
                .placeholder(AppCompatResources.getDrawable(context, R.drawable.image_placeholder)!!)
                .error(AppCompatResources.getDrawable(context, R.drawable.image_error)!!)
                .into(holder.imageView)
        }


        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {

            var title: TextView
            var imageView: AppCompatImageView
            var badge: TextView

            init {
                title = itemView.findViewById(R.id.title)
                imageView = itemView.findViewById(R.id.image)
                badge = itemView.findViewById(R.id.badge)

                itemView.setOnClickListener(this)
            }

            /**
             * Picks the category at the holder's position in listCategory and adds the transaction
             * to the back stack, so Back returns to this grid.
             */
            override fun onClick(v: View?) {

                val categoryBundle = Bundle()

                // The whole MLCategory is passed, though the key reads "category_id".
                categoryBundle.putSerializable(DashboardFragment.EXTRA_CATEGORY, listCategory[position])

                val dashboardFragment = DashboardFragment()

                dashboardFragment.arguments = categoryBundle

                (context as MainActivity)
                    .supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.frame_container, dashboardFragment)
                    .addToBackStack(null)
                    .commit()
            }

        }
    }


    override fun onDestroy() {
        // Cancels the category request started in onCreateView when the fragment is destroyed.
        httpHandlerCg.cancel()
        super.onDestroy()
    }


    class AsyncCategory(var categoryFragment: CategoryFragment) :
        AsyncTask<Void, Void, Pair<Boolean, ArrayList<MLCategory>>>() {

        /**
         * Fetched when the task is built in onCreateView, so the fragment must have a context at
         * that time.
         */
        private val manager = CategoryManager.getInstance(categoryFragment.context!!)

        override fun doInBackground(vararg params: Void?): Pair<Boolean, ArrayList<MLCategory>> {

            // Reads up to 20 rows from the current offset, which is 0 for a fresh view, and
            // advances the fragment's paging fields from the background thread.
            val list = manager.getList(categoryFragment.pagination, 20)

            if (list.size > 0) {
                categoryFragment.pageSize = list.size
                categoryFragment.pagination += categoryFragment.pageSize

                return Pair(true, list)
            }

            // An empty result leaves pagination and pageSize unchanged and reports false so the
            // no-content label appears.
            return Pair(false, list)
        }

        override fun onPostExecute(result: Pair<Boolean, ArrayList<MLCategory>>) {
            categoryFragment.updateUI(result.first)
            // loadData replaces the adapter list rather than appending to it, so this first page
            // becomes the whole list.
            categoryFragment.loadData(result.second)
        }
    }

    private fun loadData(listCategory: ArrayList<MLCategory>) {
        adapter.listCategory = listCategory
        adapter.notifyDataSetChanged()
    }

    private fun updateUI(isSuccess: Boolean) {
        // The no-content label is only ever shown here, never hidden; the progress bar and loading
        // text are hidden in either case.
        if (!isSuccess) {
            tvNoContent.visibility = View.VISIBLE
        }
        loadingProgress.visibility = View.GONE
        tvLoadingContent.visibility = View.GONE
    }
}
