package com.alvatec.aces;

import java.math.BigInteger;

public class StringUtils {
	
	/**
	 * Appends each char's hex code with no padding or separator, so "A\n" gives "41a". The result
	 * cannot be split back into chars.
	 */
	public static String convertStringToHex(String str){
		 
		  char[] chars = str.toCharArray();
		 
		  StringBuffer hex = new StringBuffer();
		  for(int i = 0; i < chars.length; i++){
		    hex.append(Integer.toHexString(chars[i]));
		  }
		 
		  return hex.toString();
		}
	
	//remove all whitespace
	public static String removeWhiteSpace(String str) {
		return str.replaceAll("\\s+","");
	}
	
	/**
	 * Null and zero length count as empty. Whitespace-only strings do not.
	 */
	static boolean isEmptyString(String s)
	{
		if (s == null)
			return true;
		
		if (s.length() == 0)
			return true;
		
		return false;
	}
	
	/**
	 * Returns new_number only if every char is a digit, otherwise original_number. An empty
	 * new_number passes.
	 */
	static String isInteger(String original_number, String new_number) {
        char temp;
        int i;
        for (i = 0; i < new_number.length(); i++) {
            temp = new_number.charAt(i);
            if (!Character.isDigit(temp)) {
                return original_number;
            }
        }
       return new_number;
    }
	
	static String isIntegerUnderMax(String original_number, String new_number, int max) {
        char temp;
        int i;
        for (i = 0; i < new_number.length(); i++) {
            temp = new_number.charAt(i);
            if (!Character.isDigit(temp)) {
                return original_number;
            }
        }
        // The empty string is checked first because parsing throws on it. BigInteger takes digit
        // strings of any length, so one beyond int range is simply over the max.
        if (new_number.equals("") || new BigInteger(new_number).compareTo(BigInteger.valueOf(max)) <= 0) {
        	return new_number;
        }
        else {
        	return original_number;
        }
    }
}
