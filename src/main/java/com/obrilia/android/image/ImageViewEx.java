/*
 * Extends ImageView to load images by URL on a background AsyncTask and to share decoded bitmaps
 * among all instances through a static, reference-counted cache bounded by entry count and byte
 * total. A load first checks the memory cache for the URL and its alternates inside the load
 * method itself. If that misses, LoadImageTask tries disk cache files and then a download, and its
 * onPostExecute puts the result into the memory cache and shows it. Each view records what it
 * shows in imageType plus its tag, which holds the cache key of a cached image. Each successful
 * cache get or put must be matched by one release, done by resetImageState or
 * recycleFromActivityStop. Internal display goes through showBitmap and showDrawable, which bypass
 * the overridden setters so showing a result neither resets state nor cancels the load.
 */
package com.obrilia.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrilia.android.core.AppEnvironment;
import com.obrilia.android.http.ResourceFileDownloader;
import com.obrilia.android.http.ResourceFileRequester;
import com.obrilia.android.util.FileCacheManager;
import com.obrilia.android.util.FileUtil;
import com.obrilia.android.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ImageViewEx extends ImageView
{    
    /**
     * When set, this requester replaces the shared ResourceFileDownloader for this view's
     * downloads; loadFromUrl reads the field when the task runs, not when it is created.
     */
    public ResourceFileRequester getUrlRequest() {
		return urlRequest;
	}

	public void setUrlRequest(ResourceFileRequester urlRequest) {
		this.urlRequest = urlRequest;
	}

	/**
	 * Running byte total of bitmap backgrounds set through setBackgroundDrawable and
	 * setBackgroundResource; being static, it sums over every view, while the memory cache is
	 * counted separately in its own usedMemSize.
	 */
	private static int totalImageSize = 0; 
    
    public static int getImageSize()
    {
        // The cache's usedMemSize counts active and parked unused entries alike, so this total
        // includes bitmaps no view currently shows.
        return totalImageSize + cache.memSize();
    }
    
    public static void addImageSize(int imgSize)
    {
    	totalImageSize += imgSize;
    } 
    
    /**
     * Adjusts the static total with no bounds check.
     */
    public static void decImageSize(int imgSize)
    {
    	totalImageSize -= imgSize;
    }
    
    /**
     * Receives the shown bitmap after a custom-layout load, from the memory-cache hit paths of
     * loadCustLayoutImage and from applyResult.
     */
    public interface LayoutHandler
    {
        public void layout(Bitmap bitmap);
    }
    
    /**
     * Inner rather than static, so it needs an enclosing ImageViewEx, as loadListImage supplies;
     * it hands each bitmap with the stored ViewGroup and width to ImageUtil.initLayout.
     */
    public class ListLayoutHandler implements LayoutHandler
    {
        final ViewGroup layout;
        int maxWidth;
        
        public ListLayoutHandler(ViewGroup layout,int maxWidth)
        {
            this.layout = layout;
            this.maxWidth = maxWidth;
        }
        
        public void layout(Bitmap bitmap)
        {
            ImageUtil.initLayout(bitmap, layout,maxWidth);
        }
    }
    
    /**
     * Inner class like ListLayoutHandler; setDetailImage creates it, and it passes the bitmap,
     * ViewGroup and width to ImageUtil.initLayoutDetail.
     */
    public class DetailLayoutHandler implements LayoutHandler
    {

        final ViewGroup layout;
        int maxWidth;
        
        public DetailLayoutHandler(ViewGroup layout,int maxWidth)
        {
            this.layout = layout;
            this.maxWidth = maxWidth;
        }
        
        public void layout(Bitmap bitmap)
        {
            ImageUtil.initLayoutDetail(bitmap, layout,maxWidth);
        }
    }
    
    /**
     * URL marks a shown bitmap that holds one cache reference; REUSEURL marks one whose reference
     * was given back at activity stop while the tag still keeps its key; DEFAULTIMG marks a
     * placeholder or error drawable with no reference.
     */
    public enum ImageType
    {
        EImageType_IMG(0), EImageType_ID(1), EImageType_URI(2), EImageType_URL(
                3), EImageType_DEFAULTIMG(4), EImageType_REUSEURL(5);
        int type;

        private ImageType(int type) {
            this.type = type;
        }
    }

    /**
     * Android attribute namespace, used by the three-argument constructor to read android:src and
     * android:background resource ids.
     */
    protected String namespace = "http://schemas.android.com/apk/res/android";
    /**
     * The single task loading for this view; cleared by cancelLoad and by the task's
     * onPostExecute, and checked by reloadImageAfterActivityRestart so a restart does not start a
     * second load.
     */
    private LoadImageTask loadTask = null;
    /**
     * Decode bounds passed to ImageUtil.fileToBitmapThumb; the background task reads these outer
     * fields when it decodes, so a change made before then affects that load.
     */
    private int maxWidth = AppEnvironment.getScreenWidth();
    private int maxHeight = AppEnvironment.getScreenHeight();
    /**
     * null means nothing tracked, which resetImageState treats as having no reference to give
     * back.
     */
    private ImageType imageType = null;
    protected ResourceFileRequester urlRequest = null;
    protected Context context;
    protected int imageResId = 0;
    protected int backgroundResId = 0;
    protected Uri imageUri = null;

    /**
     * The tag is reserved for the String cache key of the shown image; setting a tag of any other
     * type makes this cast throw ClassCastException.
     */
    public String getUrl()
    {
        return (String) this.getTag();
    }

    /**
     * The base setter is not called, so this value only bounds decoding here and the base
     * ImageView keeps its own maximum; the same holds for setMaxHeight.
     */
    @Override
    public void setMaxWidth(int maxWidth)
    {
        this.maxWidth = maxWidth;
    }

    @Override
    public void setMaxHeight(int maxHeight)
    {
        this.maxHeight = maxHeight;
    }

    /**
     * Used by layout inflation; delegates to the three-argument constructor with defStyle 0.
     */
    public ImageViewEx(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        this.context = context;
    }

    public ImageViewEx(Context context)
    {
        super(context);
        this.context = context;

        maxWidth = AppEnvironment.getScreenWidth();
        maxHeight = AppEnvironment.getScreenHeight();
    }

    public ImageViewEx(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;

        maxWidth = AppEnvironment.getScreenWidth();
        maxHeight = AppEnvironment.getScreenHeight();

        // attrs must be non-null here. A src given in layout XML marks the view as showing a
        // resource, so resetImageState later treats it like setImageResource; a missing attribute
        // yields 0 and leaves imageType null.
        imageResId = attrs.getAttributeResourceValue(namespace, "src", 0);
        backgroundResId = attrs.getAttributeResourceValue(namespace,
                "background", 0);
        if (imageResId != 0)
        {
            imageType = ImageType.EImageType_ID;
        }
    } 

    /**
     * doInBackground decodes from the disk cache or the network on a worker thread, and
     * onPostExecute applies the bitmap on the main thread, the only place this task touches the
     * shared memory cache.
     */
    class LoadImageTask extends AsyncTask<String, Integer, Object>
    {
        private String url;
        private LayoutHandler layoutHandler;
        /**
         * Set when the bitmap came from a disk cache file; onPostExecute then keys the result by
         * cachedUrl, which may be an alternate, instead of url.
         */
        private boolean fromCache = false;
        private String cachedUrl;
        private Drawable errorDrawable;
        /**
         * Alternate keys tried in order after url, in the disk cache here and in the memory cache
         * by the load methods.
         */
        private List<String> localUrls = null;
        /**
         * false skips the disk cache, deletes the downloaded file after decoding, keeps the bitmap
         * out of the memory cache and marks it IMG.
         */
        private boolean useCache = true; 
        /**
         * Last bitmap decoded in the background, kept so onCancelled can recycle a bitmap that
         * never reaches the view or the cache.
         */
        private Bitmap result = null;
        
        /**
         * AsyncTask calls this on the main thread instead of onPostExecute once cancel has been
         * called, so applyResult never runs for a cancelled task and its decoded bitmap would
         * otherwise stay unrecycled.
         */
        @Override
        protected void onCancelled( ){
        	if (result!=null){
        		result.recycle();
        		result = null;
        	}
        	super.onCancelled( );
        }

        /**
         * @return the errorDrawable
         */
        public Drawable getErrorDrawable()
        {
            return errorDrawable;
        }

        /**
         * Used by loadImageWithUrls: memory cache enabled, no layout callback.
         */
        public LoadImageTask(String url, List<String> localUrls,
                Drawable errbitmap)
        {
            this.url = url;
            this.localUrls = localUrls;
            this.errorDrawable = errbitmap;
        }

        /**
         * Used by loadImageNoCache; there are no alternates and no error drawable.
         */
        public LoadImageTask(String url, boolean bCache)
        {
            this.url = url;
            this.useCache = bCache;
        }

        /**
         * Used by loadCustLayoutImage, the only constructor that sets a layout callback.
         */
        public LoadImageTask(String url, List<String> localUrls,
                LayoutHandler layout, Drawable errorBm)
        {
            this.url = url;
            this.localUrls = localUrls;
            this.layoutHandler = layout;
            this.errorDrawable = errorBm;
        }

        public String getUrl()
        {
            return url;
        }

        public LayoutHandler getLayout()
        {
            return layoutHandler;
        }

        /**
         * Downloads requestUrl to a file, passing the task to the downloader, and decodes it
         * within the view's bounds. A decoded file is moved into the disk cache under realUrl,
         * where loadFromCache finds it next time, or deleted when caching is off. A failed
         * download or decode returns null, and exceptions reach loadInBackground.
         */
        private Bitmap loadFromUrl(String requestUrl, String realUrl)
                throws Exception
        {
            Bitmap bitmap = null;
            String realpath = null;
            if (urlRequest == null)
                realpath = ResourceFileDownloader.syncRequestResource2File(requestUrl, this);
            else
                realpath = urlRequest.syncRequestResource2File(requestUrl, this);
            if (realpath != null)
            {
                bitmap =  ImageUtil.fileToBitmapThumb(realpath, maxWidth, maxHeight);
                if (bitmap != null)
                    if (useCache)
                        FileCacheManager.migrateFile(realpath, realUrl);
                    else
                        FileUtil.deleteFile(realpath);
            }
            return bitmap;
        }
        
        /**
         * Tries the disk cache file for url first, then each alternate, returning the first that
         * decodes and recording its key in cachedUrl. Any failure for one key, including
         * OutOfMemoryError, is swallowed so the next key is tried. Example: url absent on disk and
         * alternates [b, c] with only c present gives c's bitmap and cachedUrl c.
         */
        private Bitmap loadFromCache()
        {
            Bitmap bitmap = null;

            if (useCache)
            {
                ArrayList<String> realUrls = new ArrayList<String>();

                realUrls.add(0, url);
                if (localUrls != null) for (String turl:localUrls){
                	realUrls.add(turl); 
                }

                for (String realUrl : realUrls)
                {
                    try
                    {
                        // Checked before each decode so a cancelled task stops reading further
                        // files.
                        if (isCancelled())
                        {
                            return null;
                        }
         
                    	bitmap =  ImageUtil.fileToBitmapThumb(FileCacheManager
                                .getCacheFilePath(realUrl), maxWidth, maxHeight);
                    	
                        if (bitmap != null)
                        {
                            cachedUrl = realUrl;
                            break;
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                    catch (Throwable ex)
                    {
                    }
                }
            }

            return bitmap;
        }
        
        /**
         * Disk cache first, then the network; a null return leads applyResult to try the memory
         * cache and then the error drawable.
         */
        protected Object loadInBackground(String... params)
        {
            Bitmap bitmap = null;
            
            try
            {
                bitmap = loadFromCache();
                if (bitmap != null)
                {
                    fromCache = true;
                    result = bitmap;
                    return bitmap;
                }
            }
            catch (Exception ex)
            {
            }
            catch (Throwable ex)
            {
            }

            // Checked between the disk cache and the network so a cancelled load does not start a
            // download.
            if (isCancelled())
            {
                return null;
            }
            
            // Nothing can be downloaded for an empty url, so the result is null unless an
            // alternate was already found on disk above.
            if (TextUtils.isEmpty(url)){
            	return null;
            }
             
            String requestUrl = url;
            String realUrl = url;

            // requestUrl, which is downloaded, loses every carriage return, while realUrl, the
            // cache key, is cut at the first one. Example: "a\rb" gives requestUrl "ab" and realUrl
            // "a".
            int index = requestUrl.indexOf("\r");
            if (index != -1)
            {
                requestUrl = requestUrl.replace("\r", "");
                realUrl = realUrl.substring(0, index);
            }
            try
            {
                bitmap = this.loadFromUrl(requestUrl, realUrl);
                // Stored so onCancelled can still recycle a bitmap whose download finished after
                // cancel was called.
                result = bitmap;
                fromCache = false;
            }
            catch (Exception ex)
            {
            	ex.printStackTrace();
            }
            catch (Throwable ex)
            {
            	ex.printStackTrace();
            }

            return bitmap;
        }

        /**
         * Runs on the main thread. It first gives back the reference of any cached image the view
         * showed, then shares the new bitmap through the cache so all views showing retUrl use one
         * Bitmap object. Each path that shows a cached bitmap holds exactly one reference from get
         * or put, given back by a later resetImageState or recycleFromActivityStop.
         */
        void applyResult(Bitmap bitmap, String retUrl) throws Exception
        { 
            resetImageState();

            if (bitmap != null)
            {              	
                if (useCache)
                {
                	// Only writes a separator log line when the key contains that text past its
                	// first character; the result is unaffected.
                	if (retUrl.indexOf("1c2")>0){
                		LogUtil.i("ImageViewEx", "-------------------------");
                	}
                    // Another view may have cached this key while the task ran; its bitmap is
                    // reused and the duplicate just decoded is recycled, and get adds the
                    // reference this view now holds. Otherwise put creates the entry with one
                    // reference and may throw.
                    Bitmap oldbitmap = cache.get(retUrl);
                    if (oldbitmap != null)
                    {
                        bitmap.recycle();
                        bitmap = oldbitmap;
                    }
                    else bitmap = cache.put(retUrl, bitmap);
            	}
                // Only a cached bitmap holds a reference that a reset must give back.
                imageType = useCache ? ImageType.EImageType_URL : ImageType.EImageType_IMG;
                setTag(retUrl);
                showBitmap(bitmap);
                if (layoutHandler != null)
                {
                    layoutHandler.layout(bitmap);
                }                
            }
            else
            {               
                // The load produced nothing, but the memory cache may hold the key, for example
                // from another view; get adds this view's reference.
                if (bitmap == null && useCache)
                {
                    bitmap = cache.get(retUrl);
                }
                if (bitmap == null)
                {
                    // Without an error drawable nothing new is shown and imageType stays as
                    // resetImageState left it.
                    if (errorDrawable != null)
                    {
                        imageType = ImageType.EImageType_DEFAULTIMG;
                        // A null tag means no key is released later for the error image.
                        setTag(null);
                        showDrawable(errorDrawable);
                    }
                }
                else
                {
                    imageType = ImageType.EImageType_URL;
                    setTag(retUrl);
                    showBitmap(bitmap);
                    if (layoutHandler != null)
                    {
                        layoutHandler.layout(bitmap);
                    }  
                }
            }
        }

        /**
         * Runs only for a task that was not cancelled. Any exception from applyResult, including
         * one thrown by put, is printed rather than rethrown so loadTask is still cleared below.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            try
            {
                Bitmap bitmap = null;
                if (result != null)
                    bitmap = (Bitmap) result;
                if (fromCache)
                    applyResult(bitmap, cachedUrl);
                else
                    applyResult(bitmap, url);
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
            catch (Throwable t)
            {
            	t.printStackTrace();
            }
            // This task is always the current one here: each load method calls cancelLoad before
            // starting another, and a cancelled task never reaches onPostExecute.
            loadTask = null;
            super.onPostExecute(result);
        }

        /**
         * Defers to the base class, which shows nothing; onProgressUpdate forwards here.
         */
        protected void onProgress(Integer ...values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected Object doInBackground(String... args)
        {
            return this.loadInBackground(args);
        }

        @Override
        protected void onProgressUpdate(Integer... args)
        {
            this.onProgress(args);
        }
    }
    
    /**
     * Process-wide bitmap cache. Entries with live references sit in activeMap; an entry whose
     * count drops to zero moves to unusedMap so a later get can revive it without decoding, unless
     * the cache is full, in which case it is recycled at once. usedMemSize counts both maps, and
     * recycleMemory frees only unusedMap entries.
     */
    public static class ImageCache
    {
        private static ImageCache instance = null;
        
        /**
         * Created on first call with the default limits of 500 entries and 6,000,000 bytes.
         */
        public static ImageCache getInstance()
        {
            if (instance == null)
            {
                instance = new ImageCache();
            }
            return instance;
        }
        
        /**
         * Pairs a bitmap with the number of holders; it starts at 0, and put and get each add one.
         */
        private static class BitmapEntry
        {
            private Bitmap bitmap;
            private int refCount;

            BitmapEntry(Bitmap bitmap)
            {
                this.bitmap = bitmap;
                refCount = 0;
            }

            public Bitmap getBitmap()
            {
                return bitmap;
            }

            public void setBitmap(Bitmap bitmap)
            {
                this.bitmap = bitmap;
            }

            public int getRefCount()
            {
                return refCount;
            }

            public int addRef()
            {
                return ++refCount;
            }

            public int delRef()
            {
                return --refCount;
            }
            
            public int getSize()
            {
                return ImageUtil.getBitmapSize(bitmap);
            }
        }

        /**
         * Insertion-ordered key list beside a HashMap; order runs from least to most recently used
         * because get moves its key to the end. put ignores a key already present, keeping both
         * its value and its position.
         */
        private static class LruMap
        {
            private HashMap<String, BitmapEntry> map;

            private LinkedList<String> order;

            public LruMap()
            {
                map = new HashMap<String, BitmapEntry>();
                order = new LinkedList<String>();
            }

            public void put(String key, BitmapEntry val)
            {
                if (!map.containsKey(key))
                {
                    map.put(key, val);
                    order.add(key);

                }
            }

            public BitmapEntry get(String key)
            {
                BitmapEntry entry = null;
                if (!map.containsKey(key))
                    entry = null;
                else
                {
                    entry = map.get(key);
                    // LinkedList.remove scans the list, so each lookup costs time proportional to
                    // the number of keys.
                    order.remove(key);
                    order.add(key);
                }

                return entry;
            }

            /**
             * Lookup that leaves order alone, used while recycleMemory iterates order, where
             * moving a key would invalidate the iterator.
             */
            public BitmapEntry getNoLRU(String key)
            {
                BitmapEntry entry = null;
                if (!map.containsKey(key))
                    entry = null;
                else
                {
                    entry = map.get(key);
                }
                return entry;
            }

            public void remove(String key)
            {
                BitmapEntry val = map.get(key);
                if (val != null)
                {
                    order.remove(key);
                    map.remove(key);
                }
            }

            public Iterator<String> getBeginIterator()
            {
                return order.iterator();
            }

            public int size()
            {
                return map.size();
            }            
        }

        protected static final int DEFAULT_CAPACITY = 500;
        /**
         * Used when a heap limit under 1024 is given; maxCapacity has no such fallback.
         */
        protected static final int DEFAULT_HEAP_SIZE = 6000000;
        protected transient int usedMemSize = 0;        
        protected transient int maxCapacity;
        protected transient int heapLimit;
        private LruMap unusedMap;
        private LruMap activeMap;

        /**
         * A maxCapacity below 1 throws IllegalArgumentException; a maxHeapSize under 1024 falls
         * back to the default. Example: ImageCache(100, 512) keeps 100 entries and a
         * 6,000,000-byte limit.
         */
        public ImageCache(int maxCapacity, int maxHeapSize)
        {
        	unusedMap = new LruMap();
        	activeMap = new LruMap();
            if (maxCapacity < 1)
            {
                throw new IllegalArgumentException(
                        "LRUMap max size must be greater than 1");
            }
            this.maxCapacity = maxCapacity;
            this.heapLimit = maxHeapSize < 1024 ? DEFAULT_HEAP_SIZE
                    : maxHeapSize;
        }

        public ImageCache()
        {
            this(DEFAULT_CAPACITY,DEFAULT_HEAP_SIZE);
        }

        public ImageCache(int maxCapacity)
        {
            this(maxCapacity,DEFAULT_HEAP_SIZE);
        }

        /**
         * Recycles unusedMap entries from least recently used on until at least needRemoveSize
         * bytes are freed or no unused entries remain. If the total would still exceed heapLimit
         * after that, the excess is added. Example: usedMemSize 8,000,000, heapLimit 6,000,000,
         * needRemoveSize 1,000,000: 7,000,000 is still over the limit, so the goal becomes
         * 3,000,000. Active entries are never touched, so less may be freed.
         */
        protected void recycleMemory(int needRemoveSize)
        {
        	if (usedMemSize - needRemoveSize>this.heapLimit){
        		needRemoveSize += usedMemSize - this.heapLimit;
        	}
        	
            int recycledSize = 0;
            Iterator<String> keyItr = unusedMap.getBeginIterator();   
            // Keys are collected and removed after the walk, since removing from order while
            // iterating it would throw ConcurrentModificationException.
            ArrayList<String> removeKeyList = new ArrayList<String>();
            
            if (keyItr != null)
            {
                while (keyItr.hasNext() && recycledSize < needRemoveSize)
                {
                    String key = keyItr.next();
                    BitmapEntry bf = unusedMap.getNoLRU(key);
                    // Each recycled bitmap counts in full, so the freed total may overshoot the
                    // goal.
                    recycledSize += ImageUtil.getBitmapSize(bf.getBitmap());
                    removeKeyList.add(key);
                    bf.getBitmap().recycle();
                    LogUtil.i("imageView","removeOutValues,url = " + key);
                }                
            }            
            keyItr = removeKeyList.iterator() ;
            if (keyItr != null)
            {
                while (keyItr.hasNext() )
                {
                    String key = keyItr.next();
                    unusedMap.remove(key); 
                }          
            }
            usedMemSize -= recycledSize;
            
        }

        public int size()
        {
            return activeMap.size() + unusedMap.size();
        }

        /**
         * Adds a new active entry with one reference, first making room when either limit would be
         * reached. An already active key may only be replaced while its count is 0: the old bitmap
         * is recycled and the entry takes the new one with one reference; otherwise an Exception
         * is thrown. unusedMap is not consulted, so applyResult calls get first.
         */
        public Bitmap put(String key, Bitmap value) throws Exception
        {
            BitmapEntry oldVal = activeMap.get(key);
            if (oldVal == null)
            {
                if (size() + 1 >= maxCapacity
                		|| usedMemSize + ImageUtil.getBitmapSize(value) >= heapLimit)
                    recycleMemory(value.getRowBytes()*2*value.getHeight());

                oldVal = new BitmapEntry(value);
                oldVal.addRef();
                activeMap.put(key, oldVal);
                                
                usedMemSize += getValueMemSize(oldVal);
                
                LogUtil.i("ImageViewEx", "put key=" + key + ",refCount="
                        + oldVal.getRefCount() + ",memSize=" + usedMemSize);
            }
            else
            {
            	Bitmap oldBM = oldVal.getBitmap();
            	
            	usedMemSize -= ImageUtil.getBitmapSize(oldBM);
            	usedMemSize += ImageUtil.getBitmapSize(value);
            	            	
                if (oldVal.getRefCount() != 0)
                    throw new Exception("BUG,should not put key=" + key);
                
                oldBM.recycle();
                
                oldVal.addRef();
                oldVal.setBitmap(value);
            }
            return value;
        }

        /**
         * Returns the bitmap and adds a reference, reviving an unusedMap entry into activeMap;
         * each non-null result must be paired with one release. Either lookup moves the key to
         * most recently used; a miss returns null and adds nothing.
         */
        public Bitmap get(String key)
        {
        	
            BitmapEntry oldVal = activeMap.get(key);
            if (oldVal == null)
            {
                oldVal = unusedMap.get(key);
                if (oldVal == null)
                {                   
                    return null;
                }
                else
                {
                    unusedMap.remove(key);
                    activeMap.put(key, oldVal);
                }
            }
            oldVal.addRef();
            LogUtil.i("ImageViewEx", "get key=" + key + ",refCount="
                    + oldVal.getRefCount() + ",dataSize="
                    + this.activeMap.size() + ",memSize=" + usedMemSize);
            return oldVal.getBitmap();
        }

        /**
         * Gives back one reference. At zero the entry is parked in unusedMap, or recycled and
         * uncounted when the cache is full. A key found only in unusedMap is recycled and dropped
         * at once, and an unknown key does nothing. Example: key k shared by two views has count
         * 2; one release leaves 1 and the entry stays active.
         */
        public void release(String key)
        {
            BitmapEntry oldVal = activeMap.get(key);
            
            if (oldVal == null)
            {
                oldVal = this.unusedMap.get(key);
                if (oldVal != null)
                {
                	usedMemSize -= getValueMemSize(oldVal);
                	oldVal.getBitmap().recycle();
                    LogUtil.i("imageView","release  key = " + key);
                    unusedMap.remove(key);
                }
            }
            else
            {
                oldVal.delRef();
                LogUtil.i("ImageViewEx", "release key=" + key + ",refCount="
                        + oldVal.getRefCount() + ",dataSize="
                        + this.activeMap.size() + ",memSize=" + usedMemSize);

                if (oldVal.getRefCount() == 0)
                {
                    if (!isFull())
                    {
                        this.activeMap.remove(key);
                        LogUtil.i("ImageViewEx",
                                "remove full key=" + key + ",refCount="
                                        + oldVal.getRefCount() + ",dataSize="
                                        + this.activeMap.size() + ",memSize="
                                        + usedMemSize);

                        // A parked entry stays counted in usedMemSize, so later puts and
                        // checkCacheAndRecycle can recycle it through recycleMemory.
                        unusedMap.put(key, oldVal);
                    }
                    else
                    {
                        this.activeMap.remove(key);
                        usedMemSize -= getValueMemSize(oldVal);
                        
                        LogUtil.i("ImageViewEx", "remove key=" + key
                                + ",refCount=" + oldVal.getRefCount()
                                + ",dataSize=" + this.activeMap.size()
                                + ",memSize=" + usedMemSize);

                        oldVal.getBitmap().recycle();
                    }
                }
            }
        }

        public int getValueMemSize(Object v)
        {
            int i = 0;
            if (null != v)
            {

                if (v instanceof BitmapEntry)
                {
                    BitmapEntry bf = (BitmapEntry) v;
                    i = bf.getSize();
                }
            }
            return i;
        }

        /**
         * Full when entries across both maps reach maxCapacity or the byte total reaches
         * heapLimit.
         */
        public boolean isFull()
        {
            return (this.size() >= maxCapacity)
                    || usedMemSize >= heapLimit;
        }

        public int maxSize()
        {
            return maxCapacity;
        }
        
        public int maxHeapSize(){
        	return heapLimit;
        }
        
        public int memSize(){
        	return usedMemSize;
        }
    }
    
    /**
     * Shared by every ImageViewEx; getCache fetches the singleton again if this field is null.
     */
    static ImageCache cache = ImageCache.getInstance();
    
    private static ImageCache getCache(){
    	if (cache==null)
    		cache = ImageCache.getInstance();
    	return cache;
    }

    /**
     * Shows a bitmap that stays outside the cache: gives back any cached reference, stops a
     * running load, and frees unused cache entries worth the bitmap's size. imageType IMG means
     * there is no reference to release later.
     */
    @Override
    public void setImageBitmap(Bitmap bm)
    {
        resetImageState();
        cancelLoad();
        imageType = ImageType.EImageType_IMG;
        
        int needRemoveSize = ImageUtil.getBitmapSize(bm);
        getCache().recycleMemory(needRemoveSize);
        
        // 预分配内存前，先释放已经加载的图片内存
        try
        {
            super.setImageBitmap(bm);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        catch (Throwable t)
        {
        	t.printStackTrace();
        }
        
    } 
    
    /**
     * Internal display path: the wrapped bitmap goes through showDrawable, so the state the caller
     * just set is kept.
     */
    private void showBitmap(Bitmap bm)
    {
        try
        {
        	showDrawable(new BitmapDrawable(context.getResources(), bm));
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        catch (Throwable t)
        {
        	t.printStackTrace();
        }
    }
    
    /**
     * Calls the base setter directly; the overridden setImageDrawable would reset imageType, clear
     * the tag and cancel the running task, which is the one delivering this result.
     */
    private void showDrawable(Drawable drawable)
    {
        try
        {
            super.setImageDrawable(drawable); 
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        catch (Throwable t)
        {
        	t.printStackTrace();
        }
    }

    /**
     * Public entry for drawables, handling state as setImageBitmap does; for a BitmapDrawable it
     * also frees unused cache entries worth its bitmap before showing it.
     */
    @Override
    public void setImageDrawable(Drawable drawable)
    {
        resetImageState();
        cancelLoad();
        imageType = ImageType.EImageType_IMG;
        imageUri = null;
        
        if (drawable != null && drawable instanceof BitmapDrawable)
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        	Bitmap bm = bitmapDrawable.getBitmap();
            int needRemoveSize = ImageUtil.getBitmapSize(bm);
            getCache().recycleMemory(needRemoveSize);
        } 
        
        try
        {
            super.setImageDrawable(drawable);        
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        catch (Throwable t)
        {
        	t.printStackTrace();
        }
    }

    /**
     * Resource images hold no cache reference; imageResId keeps the id and imageType ID tells
     * resetImageState there is nothing to release.
     */
    @Override
    public void setImageResource(int resId)
    {
        resetImageState();
        imageType = ImageType.EImageType_ID;
        imageUri = null;
        this.imageResId = resId;
        cancelLoad();

        try
        {
            super.setImageResource(resId);

        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        catch (Throwable t)
        {
        	t.printStackTrace();
        }
    }

    /**
     * URI images also hold no cache reference; the URI is kept until the next reset.
     */
    @Override
    public void setImageURI(Uri uri)
    {
        resetImageState();
        imageType = ImageType.EImageType_URI;
        this.imageUri = uri;
        cancelLoad();

        try
        {
            super.setImageURI(uri);

        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        catch (Throwable t)
        {
        	t.printStackTrace();
        }
    }

    /**
     * Any failure while drawing, such as drawing a bitmap already recycled, is printed instead of
     * thrown.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            super.onDraw(canvas);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * For a cached URL image, the drawable is detached and its reference returned so the cache may
     * park or recycle it, while the tag keeps the key for reloadImageAfterActivityRestart.
     * Resource and URI images are left as they are.
     */
    public void recycleFromActivityStop()
    {
        
        if (ImageType.EImageType_URL == imageType)
        {
            String url = getUrl();

            if (url != null)
            {
                LogUtil.i("ImageViewEx::recycleFromActivityStop", url);
                // REUSEURL makes resetImageState do nothing, so this key is not released a second
                // time.
                this.imageType = ImageType.EImageType_REUSEURL;
                // As in resetImageState, the drawable goes before release may recycle its bitmap.
                super.setImageDrawable(null);
                getCache().release(url);
            }
            
        }
        else if (ImageType.EImageType_ID == imageType)
        {
        }
        else if (ImageType.EImageType_URI == imageType)
        {

        }
    }

    /**
     * Reloads a key kept by recycleFromActivityStop, skipped while a task runs. The tag is cleared
     * first; loadImage then finds it in the cache if still parked, or else decodes from disk or
     * downloads within the view's current bounds.
     */
    public void reloadImageAfterActivityRestart()
    {
        if (ImageType.EImageType_REUSEURL == imageType)
        {
            String imgUrl = (String) this.getTag();
            if (imgUrl != null)
            {
                if (loadTask == null)
                {
                	this.setTag(null);
                	LogUtil.i("ImageViewEx::reloadImageAfterActivityRestart", imgUrl);
                    loadImage(imgUrl);
                }
            }
        }
        else if (ImageType.EImageType_ID == imageType)
        {
        }
        else if (ImageType.EImageType_URI == imageType)
        {
        }
    }
     
    private void reset()
    { 

    }

    /**
     * A bitmap background adds its size to the static total reported by getImageSize; if the base
     * setter throws, nothing is added.
     */
    @Override
    public void setBackgroundDrawable(Drawable d)
    {
        reset();
        try
        {
            super.setBackgroundDrawable(d);
            if (d != null && d instanceof BitmapDrawable)
            {
            	BitmapDrawable bd = (BitmapDrawable)d; 
            	
            	int bmSize = ImageUtil.getBitmapSize(bd.getBitmap());
            	
            	addImageSize(bmSize);
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        catch (Throwable t)
        {
        	t.printStackTrace();
        }
    }

    @Override
    public void setBackgroundResource(int resid)
    {
        reset();
        try
        {
            super.setBackgroundResource(resid);
            
            // Read back after the base setter loads the resource, so only bitmap backgrounds are
            // counted.
            Drawable d = getBackground();
            
            if (d != null && d instanceof BitmapDrawable)
            {
            	BitmapDrawable bd = (BitmapDrawable)d; 
            	
            	int bmSize = ImageUtil.getBitmapSize(bd.getBitmap());
            	
            	addImageSize(bmSize);
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        catch (Throwable t)
        {
        	t.printStackTrace();
        }
    }  
    

    /**
     * Gives up what the view shows. A cached URL image has its tag cleared, its drawable detached
     * and one reference released; resource and URI images only lose type and URI. DEFAULTIMG, IMG,
     * REUSEURL and null leave everything untouched.
     */
    private void resetImageState()
    {
        if (ImageType.EImageType_ID == imageType || ImageType.EImageType_URI==imageType)
        {
            this.imageType = null;
            this.imageUri = null;
        }        
        else if (ImageType.EImageType_URL == imageType)
        {
            // Cleared before releasing so a second call does nothing, keeping releases to one per
            // reference.
            this.imageType = null;

            String url = getUrl();

            if (url != null)
            {
                this.setTag(null);
                super.setImageDrawable(null);
                getCache().release(url);
            }
            
        }
        else if (ImageType.EImageType_DEFAULTIMG == imageType)
        {
        }
    }

   
    /**
     * Loads url without the disk or memory cache: the downloaded file is deleted after decoding
     * and the bitmap is shown as IMG, so nothing is released later.
     */
    public void loadImageNoCache(String url)
    {
        this.cancelLoad();
        resetImageState();
        try
        {
            loadTask = new LoadImageTask(url, false);
            loadTask.execute(url);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
     
    public void loadImage(String url)
    {
    	this.loadImage(url,null);
    }
    /**
     * @param defaultBm drawable shown while the image is loading
     */
    public void loadImage(String url,Drawable defaultBm)
    { 
        // Uses the view's current bounds, no alternates and no error drawable.
        loadImage(url, null, null, maxWidth, maxHeight,defaultBm);
    }
    
    public void loadImageWithUrls(String url,List<String> localUrls,Drawable defaultBm,Drawable errorBm){ 
        loadImageWithUrls(url, localUrls, errorBm, maxWidth, maxHeight,defaultBm);
    }
  
    /**
     * Shows the first memory-cache hit among url and then each alternate at once; otherwise shows
     * defaultBm and starts a task that tries the disk cache and then downloads url. An empty url
     * only shows defaultBm, if given, and leaves any running task going.
     */
    public void loadImageWithUrls(String url, List<String> localUrls,Drawable errorBm,int width,int height,Drawable defaultBm){
    	if (TextUtils.isEmpty(url))
        {
    		if (defaultBm!=null){                 
                resetImageState();
                imageType = ImageType.EImageType_DEFAULTIMG;
                showDrawable(defaultBm);
            }
            return; 
        }
        
        LogUtil.i("ImageViewEx::LoadImage", url);
        
        this.cancelLoad();

        // get comes before resetImageState, so reloading the key already shown keeps it alive.
        // Example: key k shown with count 1; get raises it to 2 and the reset's release drops it
        // to 1, whereas the reverse order would reach 0 and could recycle it.
        Bitmap bitmap = getCache().get(url);
        if (bitmap != null)
        {
            resetImageState();            
            imageType = ImageType.EImageType_URL;
            setTag(url);
            showBitmap(bitmap);
 
        }
        else
        {
        	if (localUrls!=null){
        		String foundUrl = null;
        		for (String anotherUrl : localUrls){
        			bitmap = getCache().get(anotherUrl);
        			if (bitmap!=null) {
        				foundUrl = anotherUrl;
        				break; 
        			}
        		}
        		if (bitmap!=null){
                    resetImageState();
                    
                    imageType = ImageType.EImageType_URL;
                    setTag(foundUrl);
                    showBitmap(bitmap); 
                    return;
        		}
                 
        	}
        	
            // The shown image's reference is given back first. The placeholder goes through
            // showDrawable, so the overridden setImageDrawable does not reset the state again.
            if (defaultBm!=null){
                resetImageState();
                imageType = ImageType.EImageType_DEFAULTIMG;
                showDrawable(defaultBm);
            }
            // Bounds are stored only on this path, just before the task that reads them; a
            // memory-cache hit leaves them unchanged.
            this.maxWidth = width;
            this.maxHeight = height;
        	
            // A new task per load, since an AsyncTask can be executed only once.
            loadTask = new LoadImageTask(url,localUrls,errorBm);
            
            try
            {
                loadTask.execute(url);
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            } 
        }
    
    }
 
    public void loadImage(String url, int width, int height)
    { 
        // Bounds are set here and again inside loadImageWithUrls.
        this.maxWidth = width;
        this.maxHeight = height;
        loadImage(url, null, null, width, height); 
    }
    
    public void loadImage(String url, Drawable errorBm, int width, int height)
    {
        this.maxWidth = width;
        this.maxHeight = height;               
        loadImage(url, null, errorBm, width, height);
    }
    
    public void loadImage(String url, String anotherUrl,Drawable errorBm,int width,int height)
    {
    	loadImage(url,anotherUrl,errorBm,width,height,null);
    } 
    
    public void loadImage(String url, String anotherUrl,Drawable errorBm,int width,int height,Drawable defaultBm)
    { 
    	// A non-empty anotherUrl becomes the single alternate; an empty one gives no alternates.
    	List<String> localUrls = null;
    	if (!TextUtils.isEmpty(anotherUrl)){
    		localUrls = new ArrayList<String>();
    		localUrls.add(anotherUrl);
    	}              
        loadImageWithUrls(url, localUrls, errorBm, width, height,defaultBm);
    }        
    
    public void loadCustLayoutImage(String url,LayoutHandler layoutHandler)
    {
        this.loadCustLayoutImage(url,null,layoutHandler,null,null);
    }
    
    /**
     * Like loadImageWithUrls, but every path that shows a bitmap also passes it to layoutHandler.
     * An empty url returns without touching the view, and the decode bounds are not changed here.
     */
    public void loadCustLayoutImage(String url, List<String> localUrls,LayoutHandler layoutHandler,Drawable defaultBm,Drawable errorBm)
    {
        if (TextUtils.isEmpty(url))
        {
            return; 
        }
        
        LogUtil.i("ImageViewEx::loadCustLayoutImage", url);
        
        this.cancelLoad();
        
        Bitmap bitmap = getCache().get(url);
        if (bitmap != null)
        {
            resetImageState();
           
            imageType = ImageType.EImageType_URL;
            setTag(url);
            showBitmap(bitmap);
            if (layoutHandler != null)
                layoutHandler.layout(bitmap);
           
        }
        else
        { 
            if (localUrls!=null){
                String foundUrl = null;
                for (String ourl : localUrls){
                    bitmap = getCache().get(ourl);
                    if (bitmap!=null) {
                        foundUrl = ourl;
                        break; 
                    }
                }
                if (bitmap!=null){
                    resetImageState();
                    
                    imageType = ImageType.EImageType_URL;
                    setTag(foundUrl);
                    showBitmap(bitmap); 
                    if (layoutHandler != null)
                        layoutHandler.layout(bitmap);
                    return;
                }
                 
            }
            if (defaultBm!=null){
                resetImageState();
                imageType = ImageType.EImageType_DEFAULTIMG;
                showDrawable(defaultBm);
            }
            
            // Starting the task can fail; that failure is swallowed silently.
            loadTask = new LoadImageTask(url,localUrls,layoutHandler,errorBm);
            
            try
            {
                loadTask.execute(url);
            }
            catch (Exception e)
            {
            	
            } 
        } 
    }
    
    /**
     * The tag is cleared so the view no longer reports the URL of a load that will not finish,
     * unless it names the cached image still shown, whose reference a reset gives back.
     * cancel(true) lets the running thread be interrupted.
     */
    public void cancelLoad()
    {
        if (loadTask != null)
        {
            try
            { 
            	if (ImageType.EImageType_URL != imageType)
            		this.setTag(null);
                loadTask.cancel(true);
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
            catch(Throwable t)
            {
            	t.printStackTrace();
            }
            // Cleared here because a cancelled task's onPostExecute, which would otherwise clear
            // it, does not run.
            loadTask=null;
        }
         
    }

    /**
     * With known width and height the layout is sized up front and a plain load follows; otherwise
     * a ListLayoutHandler sizes it from the bitmap once shown. maxWidth here is the bound given to
     * ImageUtil, not the view's decode bound.
     */
    public void loadListImage(String url,ViewGroup layout,int width,int height,int maxWidth,List<String> localUrls, Drawable defaultBm,Drawable errorBm){
    	if (width!=0 && height!=0){
            ImageUtil.initLayout(width, height, layout, maxWidth); 
            loadImageWithUrls(url,localUrls,defaultBm,errorBm);
    	}else{
        	loadCustLayoutImage(url,localUrls,new ListLayoutHandler(layout,maxWidth),defaultBm,errorBm);
            
    	}
    }
    
    /**
     * Same choice as loadListImage, using the detail variants of ImageUtil and
     * DetailLayoutHandler.
     */
    public void setDetailImage(String url,ViewGroup layout,int width,int height,int maxWidth,List<String> urls, Drawable defaultBm,Drawable errorBm){
    	if (width!=0 && height!=0){
    		ImageUtil.initLayoutDetail(width, height, layout, maxWidth); 
    		loadImageWithUrls(url,urls,defaultBm,errorBm);
        }else{
        	loadCustLayoutImage(url,urls,new ImageViewEx.DetailLayoutHandler(layout,maxWidth),defaultBm,errorBm);
        }
    }

    public static void checkCacheAndRecycle(){
        // The default amount is 2,097,152 bytes.
        checkCacheAndRecycle(2 * 1024 * 1024);
    }
    
    /**
     * Recycles only once the cache uses at least half its heap limit. Example: with the 6,000,000
     * default, a total of 3,000,000 or more triggers recycleMemory(recycleSize), and less does
     * nothing.
     */
    public static void checkCacheAndRecycle(int recycleSize){
        ImageCache imgCache = getCache();
        if (imgCache.memSize()>= imgCache.maxHeapSize()/2){
            imgCache.recycleMemory(recycleSize);
        }
    }
}
