/*
 * Maps each character of a string to an uppercase initial. ASCII letters are uppercased. Other
 * characters are encoded in GB2312 and placed among the boundary codes in GB_CODES, giving the
 * matching letter, or '0' when none fits. getFirstSpell joins these per-character results.
 */
package com.obrilia.android.util;

public class PinyinUtil {
	
	private static char[] emptyChars = new char[] {};
	
	// 26个字母
	private static char[] LETTERS = new char[] {
			'A', 'B', 'C', 'D', 'E', 'F', 'G',
			'H', 'I', 'J', 'K', 'L', 'M', 'N',
			'O', 'P', 'Q', 'R', 'S', 'T',
			'U', 'V', 'W', 'X', 'Y', 'Z' ,
		};
	
	// 字母边界的GB码
	private static int[] GB_CODES = new int[27];
	
	public static String getFirstSpell(String sourceStr) {
		String result = "";
		// sourceStr must be non-null because length() is called outside the try. Any exception
		// inside the try turns the whole result into an empty string.
		int strLength = sourceStr.length();
		int i;
		try {
			for (i = 0; i < strLength; i++) {
				result += toFirstLetter(sourceStr.charAt(i));
			}
		} catch (Exception e) {
			result = "";
		}
		return result;
	}
	
	static {
		for (int i = 0; i < 27; i++) 
		{
			GB_CODES[i] = toGbCode(emptyChars[i]);
		}
	}
    
    private static boolean isInGbRange(int i, int gbCode) 
    {
        //先判定下限
        if (gbCode < GB_CODES[i])
        {
            return false;
        }
        
        //再判定上限
        int next = i + 1;
        // Letters sharing the same boundary are skipped, so the upper bound is the next distinct
        // code.
        while ((next < LETTERS.length) && (GB_CODES[next] == GB_CODES[i]))
        {
            next++;
        }
        
        // When no distinct later boundary exists, GB_CODES[26] is the upper bound and is included;
        // otherwise the bound is excluded.
        if (next == LETTERS.length)
        {
            return (gbCode <= GB_CODES[next]);
        }
        
        return (gbCode < GB_CODES[next]);
    }
    
	private static int toGbCode(char c) 
	{
        int gbCode = 0;

        String str = new String();
        str += c;
        try 
        {
            byte[] tempChars = str.getBytes("GB2312");
            
            if (tempChars.length >= 2) 
            {
                gbCode = tempChars[0];
                // Masking drops sign extension. First byte 0xC1 (-63 as a byte) becomes 0xC100,
                // and adding second byte 0x02 gives 0xC102. Single-byte characters give 0.
                gbCode = (gbCode << 8) & 0xFF00;
                gbCode += (tempChars[1] & 0xFF);
            }
        } 
        catch (Exception e) 
        {
        }
        return gbCode;
    }
	
	private static char toFirstLetter(char c)
    {
        int gbCode = 0;
        
        if (c >= 97 && c <= 122)
        {
            //小写字母转为大写
            c = (char) (c - 97 + 65);
        }
        else if (c >= 65 && c <= 90)
        {
            
        }
        else
        {
            gbCode = toGbCode(c);
            
            if (gbCode >= GB_CODES[0])
            {
                int i;
                for (i = 0; i < LETTERS.length; i++)
                {
                    if (isInGbRange(i, gbCode))
                    {
                        break;
                    }
                }
                
                if (i < LETTERS.length)
                {
                    c = LETTERS[i];
                }
                else
                {
                    c = '0';
                }
            }
            else
            {
                c = '0';
            }
        }
        return c;
    }
}
