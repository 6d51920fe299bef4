/*
 * Simple XML mapping for an Opts element whose attributes are all optional strings, left null when
 * absent, plus a standalone decoder with two fixed XOR masks.
 */
package com.evmevel.xop.pidxml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Opts")
public class PidOpts
{
   /**
    * No attribute here is parsed into a number, so counts and timeout stay raw text that callers
    * must convert and check themselves.
    */
   @Attribute(name = "fCount", required = false)
   public String fingerCount;

   @Attribute(name = "fType", required = false)
   public String fingerType;

   @Attribute(name = "iCount", required = false)
   public String inputCount;

   @Attribute(name = "iType", required = false)
   public String inputType;

   @Attribute(name = "pCount", required = false)
   public String pidCount;

   @Attribute(name = "pType", required = false)
   public String pidType;

   @Attribute(name = "format", required = false)
   public String format;

   @Attribute(name = "pidVer", required = false)
   public String pidVersion;

   @Attribute(name = "timeout", required = false)
   public String timeout;

   @Attribute(name = "otp", required = false)
   public String otp;

   @Attribute(name = "wadh", required = false)
   public String wadhMode;

   @Attribute(name = "posh", required = false)
   public String poshOption;

   @Attribute(name = "env", required = false)
   public String environment;

   public static String unscrambleString(String scrambledStr)
   {
      // Same scheme as the PidOptions decoder but with 0x4B and 0x56: a length-4 input gets 0x4B
      // at index 3, 0x56 at 2, 0x4B at 1 and 0x56 at 0, and running the output through again
      // restores the input.
      char [] unscrambledArr = new char[scrambledStr.length()];
      for (int i = scrambledStr.length()-1; i>=0; i--)
      {
         char asciiCode = (char)( (int)scrambledStr.charAt(i) ^ 0x4B);
         unscrambledArr[i] = asciiCode;
         i--;
         if (i<0) break;
         asciiCode = (char)( (int)scrambledStr.charAt(i) ^ 0x56);
         unscrambledArr[i] = asciiCode;
      }

      return new String(unscrambledArr);
   }
}
