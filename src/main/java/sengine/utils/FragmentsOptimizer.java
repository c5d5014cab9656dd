package sengine.utils;

/**
 * Chooses the order in which texture fragments are stored, so that alike fragments sit next to
 * each other in the deflated stream and compress better against each other.
 */
public class FragmentsOptimizer
{
	/**
	 * Each fragment (RGBA8888 bytes) is summed up by its mean red, green, blue and alpha. Starting
	 * with fragment 0, the next stored is always the unstored one whose means are nearest to the
	 * last stored one's (the lowest index on a tie). Pure, so it may run on any thread.
	 * @return mapping[pos] is the index of the fragment stored at position pos, a permutation of
	 *         0 to fragments.length - 1
	 */
	public static int[] optimize(byte[][] fragments)
	{
		final int count = fragments.length;
		final int[] mapping = new int[count];
		if( count == 0 )
			return mapping;

		final float[][] means = new float[count][4];
		for( int i=0; i < count; i++ )
		{
			final byte[] fragment = fragments[i];
			long[] sums = new long[4];
			for( int b=0; b < fragment.length; b++ )
				sums[b & 3] += fragment[b] & 0xff;
			final int pixels = Math.max(1, fragment.length / 4);
			for( int c=0; c < 4; c++ )
				means[i][c] = (float)sums[c] / pixels;
		}

		final boolean[] stored = new boolean[count];
		int last = 0;
		stored[0] = true;
		for( int pos=1; pos < count; pos++ )
		{
			int nearest = -1;
			float nearestDistance = Float.MAX_VALUE;
			for( int i=0; i < count; i++ )
			{
				if( stored[i] )
					continue;
				float distance = 0;
				for( int c=0; c < 4; c++ )
				{
					float d = means[i][c] - means[last][c];
					distance += d * d;
				}
				if( distance < nearestDistance )
				{
					nearest = i;
					nearestDistance = distance;
				}
			}
			stored[nearest] = true;
			mapping[pos] = nearest;
			last = nearest;
		}
		return mapping;
	}
}
