/*
 * Runs as a command-line tool. It prints its first argument, a separator, and the result of
 * SecurityUtil.encrypt on that argument with a fixed second argument. With no arguments it logs
 * two warnings and exits without printing.
 */
package com.telnorio.t3platform.billingserver.worker;

import com.telnorio.t3series.util.SecurityUtil;

import java.util.logging.Logger;

/**
 * Prints the encrypted form of the given argument.
 */
public class Encryptor {
    private static Logger logger = Logger.getLogger(decode(toChars(">L\177\034M8O|]K4L<F\012-OsF_2Q\177\034[4O~[W:Pw@O8Q<EV/Hw@\027\030Mq@@-W}@")));
    
    private static final String[] strs = new String[4];
    static {
        strs[0] = decode(toChars("(PsU\\g\003W\\Z/ZbFV/\003.F\\%W,"));
        strs[1] = decode(toChars("-Q{\\M.\003fZ\\}WwJM}B|V\0314Wa\022\\3@`KI)Fv\022_2Q\177"));
        strs[2] = decode(toChars("}\016,\022"));
        strs[3] = decode(toChars(")\020b^X)E}@T"));
    }
    
    /**
     * Only args[0] is used and any further arguments are ignored. The output goes to standard
     * output, while the usage warnings go to the logger.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            logger.warning(strs[0]);
            logger.warning(strs[1]);
            return;
        }
        
        System.out.println(new StringBuilder().append(args[0]).append(strs[2]).append(SecurityUtil.encrypt(args[0], strs[3])).toString());
    }
    /**
     * Each char is XORed with a value picked by its index mod 5. Index 3, for example, gives the
     * value 50.
     */
    private static String decode(char[] c) {
      for (int i = 0, j = c.length; i < j; i++) {
        int k;
        switch (i % 5) {
          case 0: k = 93; break;
          case 1: k = 35; break;
          case 2: k = 18; break;
          case 3: k = 50; break;
          default: k = 57; break;
        }
        c[i] = (char) (c[i] ^ k);
      }
      return new String(c).intern();
    }
    private static char[] toChars(String  i) {
    		char[] x = i.toCharArray();
    		if (x.length < 2) {x[0]^=0x39;}
    		return x;
    }
}
