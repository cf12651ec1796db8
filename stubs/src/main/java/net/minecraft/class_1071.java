// Stand-in for Minecraft 1.20.1's PlayerSkinProvider (not the real game): plain, names a profile's skin texture.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

public class class_1071 {
    /**
     * The profile's "textures" property (base64 JSON with textures.SKIN.url) names the skin: skins/<sha1 of the
     * URL's file name>. Without a readable skin, the default skin for the profile's UUID.
     */
    public class_2960 method_44705(GameProfile profile) {
        String hash = skinHash(profile);
        if (hash == null) {
            return class_1068.method_4648(profile.getId());
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(hash.getBytes(StandardCharsets.UTF_8));
            return new class_2960("minecraft", "skins/" + HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file name of the profile's skin URL, or null when the profile names no skin. */
    static String skinHash(GameProfile profile) {
        for (Property property : profile.getProperties().get("textures")) {
            try {
                String json = new String(Base64.getDecoder().decode(property.getValue()), StandardCharsets.UTF_8);
                JsonObject textures = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures");
                if (textures != null && textures.has("SKIN")) {
                    String url = textures.getAsJsonObject("SKIN").get("url").getAsString();
                    return url.substring(url.lastIndexOf('/') + 1);
                }
            } catch (RuntimeException e) {
                // Unreadable textures: no skin from this property.
            }
        }
        return null;
    }
}
