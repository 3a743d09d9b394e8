package unnamed;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

// Names ImageLoader2's disk-cache files by the MD5 of the image URL.
public class DiskCacheNaming extends Md5FileNameGenerator
{
}
