package com.torrazo.richclient.monitor;

import java.util.Random;

/*
 * Allows to scramble strings so that the result is hard to read.
 * 
 * A. scramble
 * 1. Write the scrambler factor character (offset + 'Q').
 * 2. Go through the string in passes; pass n takes the characters at n, n + passCount, n + 2 * passCount, ...
 *    where passCount is the square root of the length plus the offset.
 * 3. Write the ending character ('_').
 * 
 * B. unscramble
 * Skip the leading whitespace and perform the operations in the reversed order
 */
public class StringScrambler {
    
    public static Boolean enabled = true;
    
    /**
     * Returns one past the first non-whitespace character, so callers read that character at the
     * result minus 1.
     */
    private static int skipWhitespace(String s, int position)
    {
        int nPos = position;
        while (nPos < s.length() && Character.isWhitespace(s.charAt(nPos)))
            ++nPos;

        return(++nPos);
    }

    private static Random random = new Random();
    /**
     * The offset lies within about ±sqrt(length)/2 and is clamped to [-48, 47], so the factor
     * character stays printable. -21 is skipped because 'Q' - 21 is '<', which would look like a
     * tag.
     */
    private static int randomOffset(int length)
    {
        double sq = Math.sqrt(length);
        int offsetMin = (int) (-1.0 * sq / 2);
        if (MAGIC_OFFSET_MIN >= offsetMin)
            offsetMin = MAGIC_OFFSET_MIN;                                 

        int offsetMax = (int) sq / 2;         
        if (MAGIC_OFFSET_MAX <= offsetMax)
            offsetMax = MAGIC_OFFSET_MAX;
        
        int val = (int)(random.nextDouble() * (offsetMax - offsetMin)) + offsetMin;
        if (val == -21) //The factor character may never be '<'
        	++val;
        	
        return(val);
    } 
    
    private static final int MAGIC_OFFSET_MIN = -48; //Factor character not below '!'. 
    private static final int MAGIC_OFFSET_MAX = 47; //Factor character not above 128. 
    public static String scramble(String original)
    {
        if (!enabled) {
            return(original);    
        }
        
        int strLen = original.length();
        
        int offset = randomOffset(strLen);
        // Example: a length of 10 with offset 0 gives 3 passes, which read indexes 0,3,6,9 then
        // 1,4,7 then 2,5,8.
        int passCount = ((int) Math.sqrt(strLen)) + offset;
        
        StringBuilder sb = new StringBuilder(strLen + 1);
        sb.append((char)(offset + 'Q'));
        for (int passIndex = 0; passIndex < passCount; ++passIndex)
        {
            int charIndex = passIndex;
            while (charIndex < strLen)
            {                      
                sb.append(original.charAt(charIndex));
                charIndex += passCount;
            }
        }
        
        sb.append('_');
        
        return(sb.toString());
    }
    
    /**
     * Reads between spaceBeforeStart and spaceAfterEnd. The factor character and the end position
     * bound the scrambled body.
     */
    public static String unscramble(String original, int spaceBeforeStart, int spaceAfterEnd)
    {
        if (!enabled) {
        	return (original.substring(spaceBeforeStart, spaceAfterEnd-spaceBeforeStart+1));
        }
        	
        int leadingOffsetPos = skipWhitespace(original, spaceBeforeStart);
        
        int offset = (int) original.charAt(leadingOffsetPos - 1) - (int) 'Q';

        int len = spaceAfterEnd - 1 - leadingOffsetPos + 1;
        int stepLength = (int) Math.sqrt(len);
        
        int passCount = stepLength + offset;
        
        char[] buffer = new char[len];
        int bufferPosition = 0;
        
        // Reverses the pass layout. Each pass block is quotient characters long, and the first
        // remainder blocks are one longer, so the read stride grows by one for those blocks.
        int quotient = len / passCount;
        int remainder = len % passCount;
        for (int passIndex = 0; bufferPosition < len; ++passIndex)
        {
            int charIndex = passIndex;
            
            int passRemainderLimit = 0;
            while (charIndex < len && bufferPosition < len)
            {
                buffer[bufferPosition] = original.charAt(charIndex + leadingOffsetPos);
                charIndex += quotient;
                if (passRemainderLimit + 1 <= remainder)
                    ++charIndex;
                ++bufferPosition;
                ++passRemainderLimit;
            }
        }
        
        return(new String(buffer));
    }
}
