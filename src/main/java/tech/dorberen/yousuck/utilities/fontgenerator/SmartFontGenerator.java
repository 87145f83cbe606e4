package tech.dorberen.yousuck.utilities.fontgenerator;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;

/**
 * Builds bitmap fonts from a TrueType file at a given pixel size.
 */
public class SmartFontGenerator {
    /**
     * name labels the font; the glyphs come from fontFile at size pixels.
     */
    public BitmapFont createFont(FileHandle fontFile, String name, int size) {
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(fontFile);
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = size;
        parameter.magFilter = Texture.TextureFilter.Linear;
        parameter.minFilter = Texture.TextureFilter.Linear;
        BitmapFont font = generator.generateFont(parameter);
        font.getData().name = name;
        generator.dispose();
        return font;
    }
}
