/*
 * Builds random names from a text resource made of three |-separated sections: comma lists of
 * prefixes, type-0 suffixes and type-1 suffixes. The constructor reads and splits the resource
 * once; randomName then joins one random prefix with one random suffix of the requested type.
 */
package galvafen.path;

import com.tordetix.game.loop.GameController;
import com.tordetix.util.PseudoRandom;
import com.tordetix.util.TextLayout;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
    负责生成随机名称
 */
public final class NameTable {

    private String prefixes = null; // 前缀列表
    private String firstSuffixes = null; // 类型0的后缀列表
    private String secondSuffixes = null; // 类型1的后缀列表

    public NameTable(String xmlPath) {

        DataInputStream dis = null;
        InputStream inputStream = null;
        this.prefixes = null;
        this.firstSuffixes = null;
        this.secondSuffixes = null;
        try {
            // The path is resolved from the class path root through GameController's class.
            inputStream = GameController.instance.getClass().getResourceAsStream("/" + xmlPath);
            dis = new DataInputStream(inputStream);
            byte[] streamData = new byte[dis.available()];
            dis.read(streamData);

            String text = new String(streamData, "UTF-8");
            String sections[] = TextLayout.split(text, '|');

            // Fewer than three sections throws inside the try and is only printed; with two
            // sections, prefixes and firstSuffixes are set while secondSuffixes stays null.
            this.prefixes = sections[0].trim();
            this.firstSuffixes = sections[1].trim();
            this.secondSuffixes = sections[2].trim();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 资源不存在时没有可关闭的流
            if (inputStream != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 随机产生一个名字
    public final String randomName(int type) {

        String ret = null;

        String prefixList[] = TextLayout.split(prefixes, ',');
        if ((prefixList != null) && (prefixList.length > 0)) {
            // A new PseudoRandom is created on each call and used for both the prefix and the
            // suffix pick.
            PseudoRandom random = new PseudoRandom();
            int i = random.nextInt(prefixList.length);
            if (i < prefixList.length) {
                String prefix = prefixList[i];

                String suffixList[] = null;
                // Only types 0 and 1 have suffix lists; any other type returns null.
                switch (type) {
                    case 0:
                        suffixList = TextLayout.split(firstSuffixes, ',');
                        break;
                    case 1:
                        suffixList = TextLayout.split(secondSuffixes, ',');
                        break;
                    default:
                        break;
                }

                if ((suffixList != null) && (suffixList.length > 0)) {
                    int j = random.nextInt(suffixList.length);
                    if (j < suffixList.length) {
                        // Example: prefixes "Al,Be" and type-0 suffixes "x,y" give one of Alx,
                        // Aly, Bex or Bey.
                        ret = prefix + suffixList[j];
                    }
                }
            }
        }

        return ret;
    }
}
