/**
 * Static game tables (default package, no dependencies). Texts are placeholders.
 *
 * Item ids 0..60 index MainCanvas.itemCounts (int[61]):
 * 0-2 hero 0 weapons, 3-4 hero 2 weapons, 5-7 hero 1 weapons, 8-10 armour, 11-13 helmets,
 * 14-16 shoes, 17-27 accessories, 28-31 HP potions, 32-35 MP potions, 36-39 status/revive items,
 * 40-45 special weapons, 46 special shoes, 47-59 quest items, 60 special helmet.
 * Items 40-46 and 60 have no table rows: GameMenu applies their bonuses by hand.
 */
public final class GameData {
   private GameData() {
   }

   /**
    * Starting row of each hero, 17 ints, copied by Hero: 0 unused, 1 attack, 2 defence,
    * 3 magic attack, 4 magic defence, 5 agility, 6 HP, 7 max HP, 8 MP, 9 max MP, 10 level,
    * 11 exp (cumulative), 12-16 equipped weapon, armour, shoes, helmet, accessory (-1 = none).
    * Heroes start with nothing equipped.
    */
   public static int[][] baseStats = {
         {0, 10, 8, 8, 6, 6, 25, 25, 20, 20, 1, 0, -1, -1, -1, -1, -1},
         {0, 12, 9, 5, 5, 4, 28, 28, 20, 20, 1, 0, -1, -1, -1, -1, -1},
         {0, 13, 8, 6, 6, 5, 27, 27, 20, 20, 1, 0, -1, -1, -1, -1, -1}
   };

   /**
    * Per-level gain of each hero, added to stats 1, 2, 3, 4, 7 and 9 (attack, defence, magic
    * attack, magic defence, max HP, max MP). MainCanvas adds it (level - 1) times to a joining
    * companion, BattleScene once per level up. Max HP and max MP stay below 60 at level 16, so
    * even with the +40 HP / +20 MP accessory they stay two-digit.
    */
   public static int[][] levelGrowth = {
         {4, 3, 3, 2, 2, 2},
         {4, 3, 2, 2, 2, 2},
         {5, 3, 2, 2, 2, 2}
   };

   /**
    * Cumulative exp needed to leave level n, at index n - 1 (10 * n * (n + 1)). Battles raise a
    * hero while its level is below levelExp.length - 1, so the top level reached in battle is 15
    * (the fourth skill unlocks at 15); a joining companion can start at 16.
    */
   public static int[] levelExp = {
         20, 60, 120, 200, 300, 420, 560, 720, 900, 1100, 1320, 1560, 1820, 2100, 2400, 2720
   };

   /**
    * Weapons indexed by hero: rows {item id, +attack (stats[1]), +agility (stats[5]), price}.
    * Hero 0 owns ids 0-2, hero 1 ids 5-7, hero 2 ids 3-4 (two rows only).
    */
   public static int[][][] weapons = {
         {{0, 5, 1, 60}, {1, 12, 1, 180}, {2, 20, 2, 400}},
         {{5, 6, 0, 60}, {6, 13, 0, 180}, {7, 21, 0, 400}},
         {{3, 7, 0, 70}, {4, 15, 1, 200}}
   };

   /** Armour rows {8 + r, +magic defence (stats[4]), price}. */
   public static int[][] armors = {
         {8, 3, 50},
         {9, 7, 150},
         {10, 12, 350}
   };

   /** Helmet rows {11 + r, +defence (stats[2]), price}. */
   public static int[][] helmets = {
         {11, 2, 40},
         {12, 5, 120},
         {13, 9, 300}
   };

   /** Shoe rows {14 + r, +defence (stats[2]), price}. */
   public static int[][] shoes = {
         {14, 1, 30},
         {15, 3, 100},
         {16, 6, 250}
   };

   /**
    * Accessories 17..27 (exactly 11): name and effect, shown as the item's info text. The effects
    * are the ones GameMenu.equipItem and BattleScene apply for each id.
    */
   public static String[] accessories = {
         "\u9970\u54c117: \u653b\u51fb+3",
         "\u9970\u54c118: \u9632\u5fa1+3",
         "\u9970\u54c119: \u9632\u4e2d\u6bd2",
         "\u9970\u54c120: \u9632\u7761\u7720",
         "\u9970\u54c121: \u653b\u51fb+10",
         "\u9970\u54c122: \u6bcf\u56de\u5408\u56de\u590d\u751f\u547d",
         "\u9970\u54c123: \u9632\u5fa1+5",
         "\u9970\u54c124: \u9632\u4e2d\u6bd2\u548c\u7761\u7720",
         "\u9970\u54c125: \u80fd\u91cf+10",
         "\u9970\u54c126: \u751f\u547d+10",
         "\u9970\u54c127: \u653b\u51fb+5 \u9632\u5fa1+15 \u80fd\u91cf+20 \u751f\u547d+40 "
               + "\u5f02\u5e38\u72b6\u6001\u5feb\u901f\u6062\u590d"
   };

   /** HP potion rows {28 + r, HP restored, price}; id 31 restores all (max HP stays below 100). */
   public static int[][] hpPotions = {
         {28, 10, 10},
         {29, 15, 20},
         {30, 20, 30},
         {31, 99, 80}
   };

   /** MP potion rows {32 + r, MP restored, price}; id 35 restores all. */
   public static int[][] mpPotions = {
         {32, 10, 15},
         {33, 15, 25},
         {34, 20, 35},
         {35, 99, 100}
   };

   /** Prices of items 36..39, at index id - 36. */
   public static int[] otherItemPrices = {60, 20, 20, 100};

   /** Effects of items 36..39, at index id - 36 (as BattleScene uses them). */
   public static String[] otherItemDescriptions = {
         "\u89e3\u9664\u6240\u6709\u5f02\u5e38\u72b6\u6001", "\u89e3\u9664\u4e2d\u6bd2",
         "\u89e3\u9664\u7761\u7720", "\u590d\u6d3b\u5e76\u56de\u590d10\u70b9\u751f\u547d"
   };

   /** Names of items 0..60, at index id. */
   public static String[] itemNames = {
         "\u6b66\u56680", "\u6b66\u56681", "\u6b66\u56682", "\u6b66\u56683",
         "\u6b66\u56684", "\u6b66\u56685", "\u6b66\u56686", "\u6b66\u56687",
         "\u62a4\u75328", "\u62a4\u75329", "\u62a4\u753210", "\u5934\u76d411",
         "\u5934\u76d412", "\u5934\u76d413", "\u978b\u5b5014", "\u978b\u5b5015",
         "\u978b\u5b5016", "\u9970\u54c117", "\u9970\u54c118", "\u9970\u54c119",
         "\u9970\u54c120", "\u9970\u54c121", "\u9970\u54c122", "\u9970\u54c123",
         "\u9970\u54c124", "\u9970\u54c125", "\u9970\u54c126", "\u9970\u54c127",
         "\u751f\u547d\u836f28", "\u751f\u547d\u836f29", "\u751f\u547d\u836f30", "\u751f\u547d\u836f31",
         "\u80fd\u91cf\u836f32", "\u80fd\u91cf\u836f33", "\u80fd\u91cf\u836f34", "\u80fd\u91cf\u836f35",
         "\u9053\u517736", "\u9053\u517737", "\u9053\u517738", "\u9053\u517739",
         "\u6b66\u566840", "\u6b66\u566841", "\u6b66\u566842", "\u6b66\u566843",
         "\u6b66\u566844", "\u6b66\u566845", "\u978b\u5b5046", "\u7269\u54c147",
         "\u7269\u54c148", "\u7269\u54c149", "\u7269\u54c150", "\u7269\u54c151",
         "\u7269\u54c152", "\u7269\u54c153", "\u7269\u54c154", "\u7269\u54c155",
         "\u7269\u54c156", "\u7269\u54c157", "\u7269\u54c158", "\u7269\u54c159",
         "\u5934\u76d460"
   };

   /** Labels of weapon row columns 1 and 2 (column 0 is the id). */
   public static String[] weaponStatNames = {"", "\u653b\u51fb", "\u654f\u6377"};

   /** Label of armour row column 1. */
   public static String[] armorStatNames = {"", "\u9b54\u9632"};

   /** Label of helmet row column 1. */
   public static String[] helmetStatNames = {"", "\u9632\u5fa1"};

   /** Label of shoe row column 1. */
   public static String[] shoeStatNames = {"", "\u9632\u5fa1"};

   /** Quest titles, indexed by the two-digit id a quest note starts with. */
   public static String[] questNames = {
         "\u4efb\u52a100", "\u4efb\u52a101", "\u4efb\u52a102", "\u4efb\u52a103", "\u4efb\u52a104",
         "\u4efb\u52a105", "\u4efb\u52a106", "\u4efb\u52a107", "\u4efb\u52a108", "\u4efb\u52a109",
         "\u4efb\u52a110", "\u4efb\u52a111", "\u4efb\u52a112", "\u4efb\u52a113", "\u4efb\u52a114",
         "\u4efb\u52a115", "\u4efb\u52a116", "\u4efb\u52a117", "\u4efb\u52a118", "\u4efb\u52a119"
   };

   /**
    * Quest notes added by script command G (kind 3) and restored by loadGame; note i starts with
    * its index as two digits, the rest is the quest text.
    */
   public static String[] storyLines = {
         "00\u4efb\u52a100\u5185\u5bb9", "01\u4efb\u52a101\u5185\u5bb9", "02\u4efb\u52a102\u5185\u5bb9",
         "03\u4efb\u52a103\u5185\u5bb9", "04\u4efb\u52a104\u5185\u5bb9", "05\u4efb\u52a105\u5185\u5bb9",
         "06\u4efb\u52a106\u5185\u5bb9", "07\u4efb\u52a107\u5185\u5bb9", "08\u4efb\u52a108\u5185\u5bb9",
         "09\u4efb\u52a109\u5185\u5bb9", "10\u4efb\u52a110\u5185\u5bb9", "11\u4efb\u52a111\u5185\u5bb9",
         "12\u4efb\u52a112\u5185\u5bb9", "13\u4efb\u52a113\u5185\u5bb9", "14\u4efb\u52a114\u5185\u5bb9",
         "15\u4efb\u52a115\u5185\u5bb9", "16\u4efb\u52a116\u5185\u5bb9", "17\u4efb\u52a117\u5185\u5bb9",
         "18\u4efb\u52a118\u5185\u5bb9", "19\u4efb\u52a119\u5185\u5bb9"
   };

   /** Hero names, indexed by hero. */
   public static String[] heroNames = {"\u82f1\u96c40", "\u82f1\u96c41", "\u82f1\u96c42"};

   /**
    * Skill names indexed by hero, rows of 3, 4 and 3 (the names of BattleScene's unused
    * heroSkillNames local, matching its skillDescriptions).
    */
   public static String[][] skillNames = {
         {"\u8865\u7ed9", "\u661f\u9f99\u65a9", "\u9f99\u5e1d\u65a9"},
         {"\u7a81\u523a", "\u96c6\u6c14", "\u7206\u88c2\u5927\u96f7\u86c7", "\u771f. \u7206\u88c2\u5927\u96f7\u86c7"},
         {"\u88c2\u98ce\u65a9", "\u9b3c\u7259\u88c2\u98ce\u51fb", "\u5a01\u5413"}
   };

   /** Hero description lines: GameMenu shows lines 0..level / 5 (up to 6 lines). */
   public static String[][] heroDescriptions = {
         {"\u82f1\u96c40\u8bf4\u660e0", "\u82f1\u96c40\u8bf4\u660e1", "\u82f1\u96c40\u8bf4\u660e2",
          "\u82f1\u96c40\u8bf4\u660e3", "\u82f1\u96c40\u8bf4\u660e4", "\u82f1\u96c40\u8bf4\u660e5"},
         {"\u82f1\u96c41\u8bf4\u660e0", "\u82f1\u96c41\u8bf4\u660e1", "\u82f1\u96c41\u8bf4\u660e2",
          "\u82f1\u96c41\u8bf4\u660e3", "\u82f1\u96c41\u8bf4\u660e4", "\u82f1\u96c41\u8bf4\u660e5"},
         {"\u82f1\u96c42\u8bf4\u660e0", "\u82f1\u96c42\u8bf4\u660e1", "\u82f1\u96c42\u8bf4\u660e2",
          "\u82f1\u96c42\u8bf4\u660e3", "\u82f1\u96c42\u8bf4\u660e4", "\u82f1\u96c42\u8bf4\u660e5"}
   };
}
