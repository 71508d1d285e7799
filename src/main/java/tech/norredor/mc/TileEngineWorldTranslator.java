/*
 * Turns tile maps received over the network into Bukkit chunk data. Each tile column becomes x,
 * each tile row becomes a height counted down from 255, and each of three tile layers becomes z.
 * generateChunkData fills only chunks whose chunkZ is 0: it takes the matching tile chunk from the
 * shared network object's receivedChunks, or asks for it and returns the chunk without tiles until
 * the data arrives. Chunk bytes are gunzipped and deserialized through a stream that admits only
 * classes approved by isTileDataClass, and each tile ID is then looked up in tileMappings.
 * setTeTile applies the same table to a single block of a live world.
 */
package tech.norredor.mc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import net.solrevik.client.network.Network;
import net.solrevik.shared.SaveGameTile;

import org.bukkit.DyeColor;
import org.bukkit.GrassSpecies;
import org.bukkit.Material;
import org.bukkit.TreeSpecies;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockFace;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.material.Door;
import org.bukkit.material.LongGrass;
import org.bukkit.material.MaterialData;
import org.bukkit.material.Skull;
import org.bukkit.material.Wood;
import org.bukkit.material.Wool;

public class TileEngineWorldTranslator extends ChunkGenerator
{

    /**
     * Biome codes read as an int right after the tile array; generateChunkData maps them to Bukkit
     * biomes, and any other value keeps the default FOREST.
     */
    static final int TE_BIOME_PINK_FOREST = 0;
    static final int TE_BIOME_DESERT = 1;
    static final int TE_BIOME_DEATH = 2;
    static final int TE_BIOME_EPICARNO = 3;
    static final int TE_BIOME_SNOW = 4;



    /**
     * One table entry: the block type, an optional extra block state given either as a
     * MaterialData object or as a raw data byte (each constructor sets only one), and the z layer
     * used when no layer is given.
     */
    private static class TileEngineMapping
    {
        Material mat;
        MaterialData data;
        /**
         * Default z layer, 0 to 2 in the table; only setTeTile reads it, and only when called with
         * layer -1, while generateChunkData uses the plane index from the chunk data instead.
         */
        int plane;
        /**
         * Raw data byte where -1 means none; because readers test b_data > -1, only non-negative
         * bytes are ever applied.
         */
        short b_data = -1;
        /**
         * Leaves b_data at -1, so the MaterialData, which may be null, is the only extra block
         * state.
         */
        public TileEngineMapping(Material mat, MaterialData data, int plane)
        {
            this.mat = mat;
            this.data = data;
            this.plane = plane;
        }

        /**
         * Leaves data null, so the raw byte is the only extra block state.
         */
        public TileEngineMapping(Material mat, byte data, int plane)
        {
            this.mat = mat;
            this.b_data = data;
            this.plane = plane;
        }

    }

    /**
     * Indexed directly by tile ID, so only IDs 0 to 87 can be looked up.
     */
    private static TileEngineMapping[] tileMappings = new TileEngineMapping[88];

    /**
     * Fills every index from 0 to 87, so the null checks at each lookup skip no tile as the table
     * stands; several IDs share one block, for example 18, 19, 22, 61 and 62 all become TORCH.
     */
    static
    {
        tileMappings[0] = new TileEngineMapping(Material.AIR,null,0);
        tileMappings[1] = new TileEngineMapping(Material.AIR,null,0);
        tileMappings[2] = new TileEngineMapping(Material.DIRT,null,1);
        tileMappings[3] = new TileEngineMapping(Material.GRASS,null,1);
        tileMappings[4] = new TileEngineMapping(Material.SAND,null,1);
        tileMappings[5] = new TileEngineMapping(Material.AIR,null,1);
        tileMappings[6] = new TileEngineMapping(Material.LOG,null,0);
        tileMappings[7] = new TileEngineMapping(Material.WOOD,null,1);
        tileMappings[8] = new TileEngineMapping(Material.IRON_BLOCK,null,1);
        tileMappings[9] = new TileEngineMapping(Material.CLAY_BRICK,null,1);
        tileMappings[10] = new TileEngineMapping(Material.COBBLESTONE,null,1);
        tileMappings[11] = new TileEngineMapping(Material.GLASS,null,2);
        tileMappings[12] = new TileEngineMapping(Material.OBSIDIAN,null,1);
        tileMappings[13] = new TileEngineMapping(Material.WOOL,new Wool(DyeColor.PINK),2);
        tileMappings[14] = new TileEngineMapping(Material.BEDROCK,null,1);
        tileMappings[15] = new TileEngineMapping(Material.STONE,null,1);
        tileMappings[16] = new TileEngineMapping(Material.LONG_GRASS,new LongGrass(GrassSpecies.NORMAL),2);
        tileMappings[17] = new TileEngineMapping(Material.RED_MUSHROOM,null,2);
        tileMappings[18] = new TileEngineMapping(Material.TORCH,null,1);
        tileMappings[19] = new TileEngineMapping(Material.TORCH,null,1);
        tileMappings[20] = new TileEngineMapping(Material.STATIONARY_WATER,null,2);
        tileMappings[21] = new TileEngineMapping(Material.TNT,null,1);
        tileMappings[22] = new TileEngineMapping(Material.TORCH,null,1);
        tileMappings[23] = new TileEngineMapping(Material.REDSTONE_ORE,null,1);
        tileMappings[24] = new TileEngineMapping(Material.EMERALD_ORE,null,1);
        tileMappings[25] = new TileEngineMapping(Material.IRON_ORE,null,1);
        tileMappings[26] = new TileEngineMapping(Material.GOLD_ORE,null,1);
        tileMappings[27] = new TileEngineMapping(Material.EMERALD_BLOCK,null,1);
        tileMappings[28] = new TileEngineMapping(Material.REDSTONE_BLOCK,null,1);
        tileMappings[29] = new TileEngineMapping(Material.ORANGE_GLAZED_TERRACOTTA,null,1);
        tileMappings[30] = new TileEngineMapping(Material.DIRT,null,0);
        tileMappings[31] = new TileEngineMapping(Material.STONE,null,0);
        tileMappings[32] = new TileEngineMapping(Material.WOOD,null,0);
        tileMappings[33] = new TileEngineMapping(Material.CLAY_BRICK,null,0);
        tileMappings[34] = new TileEngineMapping(Material.DEAD_BUSH,null,2);
        tileMappings[35] = new TileEngineMapping(Material.DEAD_BUSH,null,2);
        tileMappings[36] = new TileEngineMapping(Material.CACTUS,null,0);
        tileMappings[37] = new TileEngineMapping(Material.SANDSTONE,null,0);
        tileMappings[38] = new TileEngineMapping(Material.LOG_2,null,0);
        tileMappings[39] = new TileEngineMapping(Material.WOOL,new Wool(DyeColor.RED),2);
        tileMappings[40] = new TileEngineMapping(Material.LOG_2,(byte)1,0);
        tileMappings[41] = new TileEngineMapping(Material.LEAVES_2,(byte)1,2);
        tileMappings[42] = new TileEngineMapping(Material.MELON,null,2);
        tileMappings[43] = new TileEngineMapping(Material.LONG_GRASS,new LongGrass(GrassSpecies.FERN_LIKE),2);
        tileMappings[44] = new TileEngineMapping(Material.WOOD,new Wood(TreeSpecies.DARK_OAK),1);
        tileMappings[45] = new TileEngineMapping(Material.WOOD,new Wood(),1);
        tileMappings[46] = new TileEngineMapping(Material.WOOD,new Wood(TreeSpecies.DARK_OAK),0);
        tileMappings[47] = new TileEngineMapping(Material.WOOD,new Wood(),0);
        tileMappings[48] = new TileEngineMapping(Material.GLOWSTONE,null,1);
        tileMappings[49] = new TileEngineMapping(Material.PURPUR_BLOCK,null,1);
        tileMappings[50] = new TileEngineMapping(Material.WOOL,new Wool(DyeColor.LIGHT_BLUE),0);
        tileMappings[51] = new TileEngineMapping(Material.WOOL,new Wool(DyeColor.ORANGE),2);
        tileMappings[52] = new TileEngineMapping(Material.WOOL,new Wool(DyeColor.GREEN),0);
        tileMappings[53] = new TileEngineMapping(Material.LONG_GRASS,new LongGrass(GrassSpecies.FERN_LIKE),2);
        tileMappings[54] = new TileEngineMapping(Material.SKULL,new Skull(),2);
        tileMappings[55] = new TileEngineMapping(Material.JACK_O_LANTERN,null,2);
        tileMappings[56] = new TileEngineMapping(Material.FIRE,null,2);
        tileMappings[57] = new TileEngineMapping(Material.CHEST,null,1);
        tileMappings[58] = new TileEngineMapping(Material.WOODEN_DOOR,new Door(Material.WOODEN_DOOR,BlockFace.WEST,true),1);
        tileMappings[59] = new TileEngineMapping(Material.WOODEN_DOOR,new Door(Material.WOODEN_DOOR,BlockFace.WEST,false),1);
        tileMappings[60] = new TileEngineMapping(Material.TNT,null,1);
        tileMappings[61] = new TileEngineMapping(Material.TORCH,null,1);
        tileMappings[62] = new TileEngineMapping(Material.TORCH,null,1);
        tileMappings[63] = new TileEngineMapping(Material.WORKBENCH,null,1);
        tileMappings[64] = new TileEngineMapping(Material.LADDER,null,1);
        tileMappings[65] = new TileEngineMapping(Material.STONE,null,1);
        tileMappings[66] = new TileEngineMapping(Material.LAVA,null,2);
        tileMappings[67] = new TileEngineMapping(Material.STAINED_GLASS,(byte)6,2);
        tileMappings[68] = new TileEngineMapping(Material.STAINED_GLASS,(byte)1,2);
        tileMappings[69] = new TileEngineMapping(Material.STAINED_GLASS,(byte)5,2);
        tileMappings[70] = new TileEngineMapping(Material.STAINED_GLASS,(byte)3,2);
        tileMappings[71] = new TileEngineMapping(Material.WOOD,null,1);
        tileMappings[72] = new TileEngineMapping(Material.WOOD,null,0);
        tileMappings[73] = new TileEngineMapping(Material.COAL_ORE,null,1);
        tileMappings[74] = new TileEngineMapping(Material.COAL_BLOCK,null,1);
        tileMappings[75] = new TileEngineMapping(Material.DIAMOND_ORE,null,1);
        tileMappings[76] = new TileEngineMapping(Material.DIAMOND_BLOCK,null,1);
        tileMappings[77] = new TileEngineMapping(Material.LAPIS_ORE,null,1);
        tileMappings[78] = new TileEngineMapping(Material.LAPIS_BLOCK,null,1);
        tileMappings[79] = new TileEngineMapping(Material.GOLD_ORE,null,1);
        tileMappings[80] = new TileEngineMapping(Material.GOLD_BLOCK,null,1);
        tileMappings[81] = new TileEngineMapping(Material.GRAVEL,null,1);
        tileMappings[82] = new TileEngineMapping(Material.FURNACE,null,1);
        tileMappings[83] = new TileEngineMapping(Material.BURNING_FURNACE,null,1);
        tileMappings[84] = new TileEngineMapping(Material.AIR,null,1);
        tileMappings[85] = new TileEngineMapping(Material.CAKE_BLOCK,null,2);
        tileMappings[86] = new TileEngineMapping(Material.CAKE_BLOCK,null,2);
        tileMappings[87] = new TileEngineMapping(Material.CAKE_BLOCK,null,2);
    }

    /**
     * Places one tile in a live world: the block at x, height 255 minus y and z equal to layer
     * gets the mapped type, then any extra data, and a null world is ignored. For tileId 13 with
     * layer -1 and y 10, the block at (x, 245, 2) becomes WOOL and then takes the data value of a
     * pink Wool.
     */
    public static void setTeTile(World world,int x,int y,int tileId,int layer)
    {
        if(world == null) return;
        TileEngineMapping mapping = tileMappings[tileId]; //Will throw if invalid tile ID
        if(mapping != null)
        {
            // -1 selects the mapping's own default layer.
            if(layer == -1) layer = mapping.plane;
            world.getBlockAt(x,255-y,layer).setType(mapping.mat);
            // MaterialData or the raw data byte is set after the type is in place.
            if(mapping.data != null)
            {
                world.getBlockAt(x,255-y,layer).setData(mapping.data.getData());
            }
            // Only entries built with the byte constructor pass this test, since the other
            // constructor leaves b_data at -1.
            if(mapping.b_data > -1)
            {
                world.getBlockAt(x,255-y,layer).setData((byte)mapping.b_data);
            }
        }
    }

    /**
     * Decides which classes the chunk stream may contain. Leading "[" are stripped, so
     * "[[[Lnet.solrevik.shared.SaveGameTile;" becomes the tile class itself and is accepted.
     * Anything not matched here is rejected.
     */
    private static boolean isTileDataClass(String name)
    {
        String element = name;
        // Array descriptor names carry one '[' per dimension; dropping them leaves the element
        // type.
        while(element.startsWith("["))
        {
            element = element.substring(1);
        }
        if(element.length() == 1 && !element.equals(name))
        {
            return true; //Primitive array
        }
        // Object array elements are written as L, the class name, then a semicolon, so that
        // wrapper is removed before names are compared.
        if(element.startsWith("L") && element.endsWith(";"))
        {
            element = element.substring(1, element.length() - 1);
        }
        String tileClass = SaveGameTile.class.getName();
        // Package prefix including its trailing dot, derived from the tile class name; any element
        // class whose name starts with it is accepted.
        String tilePackage = tileClass.substring(0, tileClass.lastIndexOf('.') + 1);
        if(element.startsWith(tilePackage))
        {
            return true;
        }
        // Number and Enum are listed because the stream also carries descriptors for the
        // serializable superclasses of boxed numbers and enum constants, and each descriptor
        // passes through resolveClass.
        switch(element)
        {
            case "java.lang.String":
            case "java.lang.Enum":
            case "java.lang.Number":
            case "java.lang.Boolean":
            case "java.lang.Byte":
            case "java.lang.Character":
            case "java.lang.Short":
            case "java.lang.Integer":
            case "java.lang.Long":
            case "java.lang.Float":
            case "java.lang.Double":
                return true;
            default:
                return false;
        }
    }

    /**
     * Lays a 3 by 3 floor of gold blocks at height 100, covering local x 0 to 2 and z 4 to 6, so
     * it sits beside the three tile layers at z 0 to 2 rather than inside them.
     */
    private void createSpawn(ChunkData chunk)
    {
        for(int x = 0; x < 3; x++)
        {
            for(int z = 4; z < 7; z++)
            {
                chunk.setBlock(x,100,z,Material.GOLD_BLOCK);
            }
        }
    }

    /**
     * Called by Bukkit for each chunk. Chunk column chunkX pairs with tile chunk chunkX, whose
     * data is used once and then removed. Any IOException or ClassNotFoundException is printed,
     * and the chunk is returned with whatever had been placed before it.
     */
    @Override
    public ChunkData generateChunkData(World world, Random random, int chunkX, int chunkZ, BiomeGrid biome)
    {
        // Hands the world to the shared network object first, so it is set even on the early
        // returns below.
        TileEngineBridge.network.setMcWorld(world);
        ChunkData chunk = createChunkData(world);
        // All tile content lives in the three z layers of the chunkZ 0 row; every other chunk
        // stays empty.
        if(chunkZ != 0) return chunk;
        // Placed before the tile data is checked, so chunk 0 has its floor even while that data is
        // still missing.
        if(chunkX == 0) createSpawn(chunk);
        // Null means no data has been received for this column yet.
        Network.PacketReceiveChunk teChunk = TileEngineBridge.network.receivedChunks.get(chunkX);
        if(teChunk == null)
        {
            // Requests the data and returns at once, leaving the chunk empty, or holding only the
            // spawn floor for chunkX 0.
            TileEngineBridge.network.requestChunk(chunkX);
            return chunk;
        }
        // Consumes the entry, so a later call for the same chunkX would request the data again.
        TileEngineBridge.network.receivedChunks.remove(Integer.valueOf(chunkX));
        try(GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(teChunk.tileData)))
        {
            ObjectInputStream objectIn = new ObjectInputStream(gzipIn)
            {
                // Every class descriptor in the stream, array and superclass types included, is
                // checked by name before loading; a rejected one stops reading with
                // InvalidClassException, an IOException that the catch below prints.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    if(!isTileDataClass(desc.getName()))
                    {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in chunk data");
                    }
                    return super.resolveClass(desc);
                }
            };
            // The stream must hold the three-dimensional tile array first, indexed as
            // [plane][x][y], followed by one int biome code; any other object type throws
            // ClassCastException here.
            SaveGameTile[][][] loadLayers = (SaveGameTile[][][]) objectIn.readObject();
            int teBiome = objectIn.readInt();

            Biome mcBiome = Biome.FOREST;
            switch(teBiome)
            {
                case TE_BIOME_PINK_FOREST:
                    mcBiome = Biome.FOREST;
                    break;
                case TE_BIOME_DESERT:
                    mcBiome = Biome.DESERT;
                    break;
                case TE_BIOME_DEATH:
                    mcBiome = Biome.HELL;
                    break;
                case TE_BIOME_EPICARNO:
                    mcBiome = Biome.MUSHROOM_ISLAND;
                    break;
                case TE_BIOME_SNOW:
                    mcBiome = Biome.ICE_FLATS;
                    break;
            }
            // BiomeGrid takes local x and z, so y here runs over the chunk's 16 z columns and
            // every column gets the same biome.
            for(int x = 0; x < 16; x++)
            {
                for(int y = 0; y < 16; y++)
                {
                    biome.setBiome(x,y,mcBiome);
                }
            }
            // Exactly three planes are read, and the x and y bounds come from plane 0, so every
            // plane must be at least as large as plane 0.
            for(int plane = 0; plane < 3; plane++)
            {
                for(int x = 0; x < loadLayers[0].length; x++)
                {
                    for(int y = 0; y < loadLayers[0][0].length; y++)
                    {
                        // Every element must be non-null and hold an ID from 0 to 87, since the ID
                        // is used directly as a table index.
                        int tileId = loadLayers[plane][x][y].getTileID();
                        if(tileMappings[tileId] != null)
                        {
                            Material mcBlock = tileMappings[tileId].mat;
                            MaterialData blockData = tileMappings[tileId].data;
                            short byteBlockData = tileMappings[tileId].b_data;


                            //Change grass according to biome
                            if(tileId == 3)
                            {
                                // Only the type changes: TE_BIOME_PINK_FOREST keeps GRASS,
                                // TE_BIOME_DEATH gives COAL_BLOCK, TE_BIOME_EPICARNO gives MYCEL
                                // and TE_BIOME_SNOW gives SNOW_BLOCK, while TE_BIOME_DESERT or any
                                // other code keeps the table's GRASS. Tile 3 has no extra data, so
                                // the substituted block is written plain.
                                if(teBiome == TE_BIOME_PINK_FOREST)
                                {
                                    mcBlock = Material.GRASS;
                                }  else if(teBiome == TE_BIOME_DEATH)
                                {
                                    mcBlock = Material.COAL_BLOCK;
                                } else if(teBiome == TE_BIOME_EPICARNO)
                                {
                                    mcBlock = Material.MYCEL;
                                } else if(teBiome == TE_BIOME_SNOW)
                                {
                                    mcBlock = Material.SNOW_BLOCK;
                                }
                            }
                            // Tile row y lands at height 255 minus y, with the plane index as z;
                            // row 0 is the top of the world and row 20 is height 235.
                            chunk.setBlock(x,255-y,plane,mcBlock);
                            if(blockData != null)
                            {
                                // The MaterialData is written over the plain type, so its own type
                                // and data are what remain in the chunk.
                                chunk.setBlock(x,255-y,plane,blockData);
                            }
                            if(byteBlockData > -1)
                            {
                                // Rewrites the block from the numeric ID of mcBlock plus the raw
                                // byte; for example, tile 67 becomes STAINED_GLASS with byte 6.
                                chunk.setBlock(x,255-y,plane,mcBlock.getId(),(byte)byteBlockData);
                            }
                        }
                    }
                }
            }
            objectIn.close();
        } catch (IOException | ClassNotFoundException e)
        {
            // Errors are only printed; the chunk still returns holding the biome and any blocks
            // placed before the failure.
            e.printStackTrace();
        }
        return chunk;
    }
}
