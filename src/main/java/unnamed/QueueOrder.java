package unnamed;

// Order in which ImageLoader2 runs queued loads; names match Universal Image Loader's QueueProcessingType.
public enum QueueOrder
{
	FIFO, LIFO
}
