package sengine.utils;

public class Tools {

	/**
	 * Concatenates a number of string arrays into one. The order of strings remains the same. Some strings can appear more than once.
	 */
	public static final String[] joinStringArrays(String[][] stringArrays) {
		int total = 0;
		for(int i=0; i<stringArrays.length; i++)
			total += stringArrays[i].length;
		String[] array = new String[total];
		for(int i=0, idx=0; i<stringArrays.length; i++)
			for(int j=0; j<stringArrays[i].length; j++)
				array[idx++] = stringArrays[i][j];
		return array;
	}
	
}
