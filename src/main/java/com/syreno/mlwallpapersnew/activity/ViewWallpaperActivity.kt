/*
 * Shows one wallpaper passed in the intent. Picasso loads its image into a Target that swaps the
 * plain image view for a zoomable one and keeps the bitmap in imgBitmap. The set, save and share
 * actions each check imgBitmap first. Set hands the bitmap to CropImageActivity through Utils.
 * Save writes the image to a public external folder once permission is granted. Share writes a
 * private copy, exposes it through FileProvider, and deletes it when the chooser returns. Favorite
 * state is read from FavoriteManager in onCreate, toggled from the menu and redrawn by rebuilding
 * the menu, and each toggle tries to show an interstitial ad.
 */
package com.syreno.mlwallpapersnew.activity

import android.Manifest
import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ShareCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.support.v7.content.res.AppCompatResources
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.syreno.mlwallpapersnew.R
import com.syreno.mlwallpapersnew.managers.FavoriteManager
import com.syreno.mlwallpapersnew.model.MLWallpaper
import com.syreno.mlwallpapersnew.utils.Utils
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlinx.android.synthetic.main.activity_view_wallpaper.*

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class ViewWallpaperActivity : AppCompatActivity() {

    private lateinit var interstitialAd: InterstitialAd
    private lateinit var favoriteManager: FavoriteManager
    private lateinit var data: MLWallpaper
    /**
     * Mirrors whether FavoriteManager holds this wallpaper's id. onCreateOptionsMenu reads it to
     * pick the icon, so every change is followed by invalidateOptionsMenu.
     */
    private var isFavorite: Boolean = false

    /**
     * Null until Picasso delivers a bitmap, and it stays null after a failed load.
     */
    private var imgBitmap: Bitmap? = null

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, so a local object
     * could be collected before the load completes.
     */
    private val target = object : Target {
        override fun onPrepareLoad(placeHolder: Drawable?) {
            image.setImageDrawable(placeHolder)
        }

        override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
            image.setImageDrawable(errorDrawable)

        }

        // The view swap and the imgBitmap assignment happen here, so the set, save and share
        // actions only become usable after this callback.
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            image.visibility = View.GONE
            touch_image.visibility = View.VISIBLE

            if (bitmap != null) touch_image.setImageBitmap(bitmap)
            imgBitmap = bitmap
        }


    }

    companion object {
        private var sharedImagePath = ""
        const val EXTRA_WALLPAPER = "wallpaper"
        /**
         * Matched in onActivityResult to remove the temporary shared copy.
         */
        private const val REQUEST_CODE_SHARE = 1
        const val MY_PERMISSIONS_REQUEST = 200

        /**
         * getUriForFile throws IllegalArgumentException when no provider with this authority is
         * configured for the file's location.
         */
        private const val SHARED_PROVIDER_AUTHORITY = "com.syreno.mlwallpapersnew.myfileprovider"
        private const val SHARED_FOLDER = "shared"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_wallpaper)
        setSupportActionBar(toolbar)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The caller must put an MLWallpaper under EXTRA_WALLPAPER. If the extra is missing, the
        // null value fails the cast and the activity crashes on start.
        data = intent.getSerializableExtra(EXTRA_WALLPAPER) as MLWallpaper
        supportActionBar!!.title = data.title

        val placeHolderDrawable = AppCompatResources.getDrawable(this, R.drawable.image_placeholder)!!
        val errorDrawable = AppCompatResources.getDrawable(this, R.drawable.image_error)!!

        // The URL is Utils.REQUEST_IMAGE followed by the wallpaper name. The result arrives in
        // target rather than directly in a view.
        Picasso.get().load(Utils.REQUEST_IMAGE + data.name)
            .placeholder(placeHolderDrawable)
            .error(errorDrawable)
            .into(target)

        favoriteManager = FavoriteManager.getInstance(this)

        // A non-null result means this id is already stored as a favorite.
        val favorite = favoriteManager.get(data.id)

        isFavorite = favorite != null

        invalidateOptionsMenu()


        fab_set.setOnClickListener {
            if (imgBitmap != null) {
                // The bitmap goes through a static field on Utils instead of an intent extra, so
                // CropImageActivity receives this same Bitmap object.
                Utils.bitmapTransfer = imgBitmap!!
                val intent = Intent(this, CropImageActivity::class.java)
                startActivity(intent)
            } else {
                Toast.makeText(this, "Image not load", Toast.LENGTH_LONG).show()
            }
        }
        fab_save.setOnClickListener {
            if (imgBitmap != null) {
                // Without permission, the save waits for onRequestPermissionsResult, which repeats
                // it when permission is granted.
                if (!hasStoragePermission()) {

                    requestPermission()
                } else {
                    bitmapConvertToFile(imgBitmap!!, data.name)
                }
            } else {
                Toast.makeText(this, "Image not load", Toast.LENGTH_LONG).show()
            }

        }


        // The ad is only configured here. The first request is made by showInterstitial when no ad
        // is loaded, and onAdClosed requests the next one.
        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = getString(R.string.ad_intersitial_id)
        interstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                loadInterstitial()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdLoaded() {
            }

        }

    }

    /**
     * Returns true when an ad was shown. Otherwise it starts loading one for a later toggle and
     * returns false, and the caller ignores the result.
     */
    private fun showInterstitial() = when {
        interstitialAd.isLoaded -> {
            interstitialAd.show()
            true
        }

        else -> {
            loadInterstitial()
            false
        }
    }

    fun loadInterstitial() {
        val adRequest = AdRequest.Builder().build()
        interstitialAd.loadAd(adRequest)
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_view_wallpaper, menu)

        if (isFavorite) {
            menu!!.findItem(R.id.action_favorite).icon =
                resources.getDrawable(R.drawable.ic_favorite_white_24dp)
        } else {
            menu!!.findItem(R.id.action_favorite).icon =
                resources.getDrawable(R.drawable.ic_favorite_border_white_24dp)
        }

        return true

    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_favorite -> {
                // The flag and the store change together, so the icon drawn after
                // invalidateOptionsMenu matches what FavoriteManager holds.
                if (!isFavorite) {
                    isFavorite = true
                    favoriteManager.add(data)
                } else {
                    isFavorite = false
                    favoriteManager.delete(data.id)
                }

                showInterstitial()

                invalidateOptionsMenu()
                true
            }
            R.id.action_share -> {
                // Returns true so the click counts as handled even though nothing is shared.
                if (imgBitmap == null) {
                    Toast.makeText(this, "Image not load", Toast.LENGTH_LONG).show()
                    return true
                }
                // A null uri means writing the copy failed or the name resolved outside the shared
                // folder, and nothing is shared then.
                val uri: Uri? = shareImage(imgBitmap!!)
                if (uri != null) {
                    // The shared file's path, kept in the companion so onActivityResult can
                    // remove it when the chooser returns. There is one value for all instances, so
                    // a newer share overwrites it.
                    sharedImagePath = File(File(filesDir, SHARED_FOLDER), data.name).path
                    val intent = ShareCompat.IntentBuilder
                        .from(this)
                        .setType("image/*")
                        .addStream(uri)
                        .createChooserIntent()
                    // Started for a result so that the chooser's return triggers removal of the
                    // temporary copy.
                    startActivityForResult(intent, REQUEST_CODE_SHARE)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /* Checks if read access to external storage has been granted */
    private fun hasStoragePermission(): Boolean {
        // READ_EXTERNAL_STORAGE only exists from API 16, so on older versions access counts as
        // granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun requestPermission() {
        // Asks for read and write together under MY_PERMISSIONS_REQUEST. The answer arrives in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
                this, arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ), MY_PERMISSIONS_REQUEST
        )

    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST -> {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {

                    // The request is made from fab_save after imgBitmap was checked, but a recreated
                    // activity may not have the image in again yet. Only the first result,
                    // READ_EXTERNAL_STORAGE, decides whether to save.
                    val bitmap = imgBitmap
                    if (bitmap != null) {
                        bitmapConvertToFile(bitmap, data.name)
                    } else {
                        Toast.makeText(this, "Image not load", Toast.LENGTH_LONG).show()
                    }

                } else {
                    Toast.makeText(this, "Please request permission.", Toast.LENGTH_LONG).show()
                }
                return
            }

            else -> {
                // Ignore all other requests.
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_SHARE -> {
                // Runs for any resultCode, including a cancelled chooser.
                deleteSharedImage(sharedImagePath)
                return
            }

        }
    }

    private fun deleteSharedImage(pathImage: String): Boolean {
        // A missing file returns false without launching anything.
        if (File(pathImage).exists()) {
            try {
                // An argument list, so a path with a space stays one argument. exec only starts the
                // process, so true means the command was launched, not that removal finished.
                Runtime.getRuntime().exec(arrayOf("rm", "-r", pathImage))
                return true
            } catch (e: IOException) {
                return false
            }

        }
        return false
    }


    private fun shareImage(bitmap: Bitmap): Uri? {
        // Only the text after the last dot picks the format, and a name without a dot falls
        // through to JPEG. For example, "hero.skin.PNG" splits into [hero, skin, PNG], and the
        // last part lowercased is "png", so PNG is used.
        val nameParts = data.name.split(".")
        var bmpUri: Uri? = null
        val imagesFolder: File = File(this.filesDir, SHARED_FOLDER)
        // The return value of mkdirs is not checked. If the folder cannot be made,
        // FileOutputStream throws a FileNotFoundException, which is an IOException, and null is
        // returned.
        imagesFolder.mkdirs()

        try {
            val file: File = File(imagesFolder, data.name)
            // Rejects names such as "../x" that resolve outside the shared folder. The thrown
            // exception is an IOException, so it lands in the catch below and null is returned.
            if (!isInsideFolder(imagesFolder, file)) {
                throw FileNotFoundException(data.name)
            }
            val out: FileOutputStream = FileOutputStream(file)

            // Quality 100 is the highest setting, and PNG ignores it.
            when (nameParts[nameParts.size - 1].toLowerCase()) {
                "jpg" -> bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                "jpeg" -> bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                "png" -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                "webp" -> bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out)
                else -> bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }

            // Closed before the URI is handed out, so the copy is fully written when the chooser
            // starts.
            out.close()
            bmpUri = FileProvider.getUriForFile(this, SHARED_PROVIDER_AUTHORITY, file)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bmpUri
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The added separator stops a
     * sibling such as "shared2" from passing as inside "shared". The folder itself also fails,
     * because its own path lacks the trailing separator.
     */
    private fun isInsideFolder(folder: File, file: File): Boolean {
        return try {
            file.canonicalPath.startsWith(folder.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    private fun bitmapConvertToFile(bitmap: Bitmap, imageName: String): File {
        val nameParts = imageName.split(".")
        var out: FileOutputStream? = null
        var file: File? = null

        try {
            // A public folder named mlwallpaper2019 at the top of external storage. mkdir below
            // creates only this last level.
            val path = Environment.getExternalStoragePublicDirectory("mlwallpaper2019")
            var dir = File(path, "")
            if (!dir.exists()) {
                dir.mkdir()
            }

            file = File(dir, imageName)
            if (!isInsideFolder(dir, file)) {
                throw FileNotFoundException(imageName)
            }
            out = FileOutputStream(file)

            when (nameParts[nameParts.size - 1].toLowerCase()) {
                "jpg" -> bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                "jpeg" -> bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                "png" -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                "webp" -> bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out)
                else -> bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }

            // Registers the file with the media scanner so gallery apps can list it. The
            // completion callback may run off the main thread, which is why the toast goes through
            // runOnUiThread.
            MediaScannerConnection.scanFile(
                    this, arrayOf(file.absolutePath), null
            ) { _, _ ->
                runOnUiThread {
                    Toast.makeText(this, "Image seved", Toast.LENGTH_LONG).show()
                }
            }

            // PNG is a lossless format, the compression factor (100) is ignored

        } catch (e: FileNotFoundException) {
            // Reached when the folder cannot be written or the name resolved outside it.
            e.printStackTrace()
            Toast.makeText(this, "Image not saved", Toast.LENGTH_LONG).show()
        } finally {
            // Closes the stream whenever it was opened, and a failure while flushing or closing is
            // only logged.
            try {
                if (out != null) {
                    out.flush()
                    out.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        // file is assigned before anything that can throw, so it is not null here. It may be
        // unwritten when the path check rejected the name.
        return file!!
    }

}
