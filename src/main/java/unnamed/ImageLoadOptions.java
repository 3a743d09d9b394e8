package unnamed;

// Options of ImageCache.saveStream; nothing reads any yet.
public interface ImageLoadOptions
{
}
