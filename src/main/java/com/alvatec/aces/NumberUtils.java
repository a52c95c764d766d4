/*
 * Numeric helpers for rounding and hex conversion. parseSyncCode uses the hex ones to turn a 4- or
 * 8-digit hex code into three integers written into the caller's array.
 */
package com.alvatec.aces;

public class NumberUtils 
{
	static double roundDouble(int numDigits, double toRound) 
	{
		float multiplier = 1;
		for(int i=0;i<numDigits;i++)
		{
			multiplier *= 10;
		}
		// With numDigits 2 and 3.14159, the multiplier is 100 and round(314.159) gives 314, so
		// 3.14 is returned. With numDigits 0, the value is rounded to a whole number.
		double toReturn = Math.round(multiplier*toRound);
		return toReturn/multiplier;
	}
	static int hexStringToInteger(String hex)
	{
		return Integer.parseInt(hex, 16);
	}
	static String integerToHexString(int integer, int numChars)
	{
		String toReturn = Integer.toHexString(integer);
		// Leading zeros are added but a longer result is never cut. For example, (255, 4) gives
		// "00ff", with lowercase digits.
		while(toReturn.length()<numChars)
		{
			toReturn = "0" + toReturn;
		}
		return toReturn;
	}
	static boolean isValidHex(String toCheck)
	{
		boolean isOk = true;
		for(int i=0;i<toCheck.length();i++)
		{
			// Only uppercase A to F pass, which is why parseSyncCode uppercases its input first.
			// An empty string passes.
			if(!Character.isDigit(toCheck.charAt(i)) && !(toCheck.charAt(i) == 'A') && !(toCheck.charAt(i) == 'B') && !(toCheck.charAt(i) == 'C') && !(toCheck.charAt(i) == 'D') && !(toCheck.charAt(i) == 'E') && !(toCheck.charAt(i) == 'F'))
			{
				isOk = false;
				break;
			}
		}
		
		return isOk;
	}
	
	static boolean parseSyncCode(int[] portIP, String toParse)
	{
		boolean returnVal = true;
		toParse = toParse.toUpperCase();
		//is the syncCode length correct and all hex digits?
		if((toParse.length() == 8 || toParse.length() == 4) && isValidHex(toParse))
		{
			// The array must hold at least three entries, and it is left unchanged on failure. For
			// "0A141F90", index 1 gets 10, index 2 gets 20 and index 0 gets 8080. A 4-digit code
			// puts MatchMGR.preferredPort at index 0 instead.
			if(toParse.length() == 4)
			{
				portIP[0] = MatchMGR.preferredPort;
			}
			else
			{
				portIP[0] = hexStringToInteger(toParse.substring(4, 8));
			}
			portIP[1] = hexStringToInteger(toParse.substring(0,2));
			portIP[2] = hexStringToInteger(toParse.substring(2, 4));
		}
		else
		{
			//return false
			returnVal = false;
		}
		return returnVal;
	}
}
