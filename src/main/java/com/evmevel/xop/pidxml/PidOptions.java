/*
 * Maps a PidOptions XML element through Simple XML into an optional ver attribute and an optional
 * Opts child, and offers a fixed-mask XOR decoder.
 */
package com.evmevel.xop.pidxml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PidOptions", strict = false)
public class PidOptions
{
   @Attribute(name = "ver", required = false)
   public String version;

   @Element(name = "Opts", required = false)
   public PidOpts opts;

   public static String unscrambleString(String scrambledStr)
   {
      // Walks from the last character back, XORing it with 0x5F and the one before with 0x38, so a
      // length-3 input gets 0x5F, 0x38, 0x5F at indexes 2, 1, 0; a null argument throws
      // NullPointerException.
      char [] unscrambledArr = new char[scrambledStr.length()];
      for (int i = scrambledStr.length()-1; i>=0; i--)
      {
         char asciiCode = (char)( (int)scrambledStr.charAt(i) ^ 0x5F);
         unscrambledArr[i] = asciiCode;
         i--;
         if (i<0) break;
         asciiCode = (char)( (int)scrambledStr.charAt(i) ^ 0x38);
         unscrambledArr[i] = asciiCode;
      }

      return new String(unscrambledArr);
   }
}
