package unnamed;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

// Configuration of ImageLoader2 (Universal Image Loader's ImageLoaderConfiguration).
public final class LoaderConfig
{
	final ImageLoaderConfiguration _config;

	private LoaderConfig(ImageLoaderConfiguration config)
	{
		_config = config;
	}

	public static final class Builder
	{
		private final ImageLoaderConfiguration.Builder _builder;

		public Builder(Context context)
		{
			_builder = new ImageLoaderConfiguration.Builder(context);
		}

		public Builder setDefaultDisplayOptions(DisplayImageOptions options)
		{
			_builder.defaultDisplayImageOptions(options);
			return this;
		}

		public Builder setThreadPoolSize(int size)
		{
			_builder.threadPoolSize(size);
			return this;
		}

		// Keeps a single size of each image in the memory cache.
		public Builder applyDefaults()
		{
			_builder.denyCacheImageMultipleSizesInMemory();
			return this;
		}

		public Builder setDiskCacheNaming(FileNameGenerator naming)
		{
			_builder.diskCacheFileNameGenerator(naming);
			return this;
		}

		public Builder setMemoryCacheSize(int bytes)
		{
			_builder.memoryCacheSize(bytes);
			return this;
		}

		public Builder setQueueOrder(QueueProcessingType order)
		{
			_builder.tasksProcessingOrder(order);
			return this;
		}

		public LoaderConfig build()
		{
			return new LoaderConfig(_builder.build());
		}
	}
}
