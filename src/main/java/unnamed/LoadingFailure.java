package unnamed;

import com.nostra13.universalimageloader.core.assist.FailReason;

// Why an ImageLoader2 load failed (Universal Image Loader's FailReason).
public class LoadingFailure extends FailReason
{
	LoadingFailure(FailReason reason)
	{
		super(reason.getType(), reason.getCause());
	}
}
