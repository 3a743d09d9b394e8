package unnamed;

// How ImageLoader2 scales decoded images; names match Universal Image Loader's ImageScaleType.
public enum ImageScaleType
{
	EXACTLY
}
