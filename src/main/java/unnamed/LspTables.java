package unnamed;

import org.xiph.speex.Codebook;

/**
 * The narrowband codebooks under the names the codec parts use: the format's data, held by the
 * speech codebook interface of the javasound-speex library. firstStage, secondStage and thirdStage
 * are the same tables as stageOneTable, stageTwoTable and stageFourTable.
 */
public interface LspTables extends Codebook {
    int[] stageOneTable = cdbk_nb;
    int[] stageTwoTable = cdbk_nb_low1;
    int[] stageThreeTable = cdbk_nb_low2;
    int[] stageFourTable = cdbk_nb_high1;
    int[] stageFiveTable = cdbk_nb_high2;
    int[] firstStage = cdbk_nb;
    int[] secondStage = cdbk_nb_low1;
    int[] thirdStage = cdbk_nb_high1;
    int[] wideFilterTable = gain_cdbk_nb;
    int[] narrowFilterTable = gain_cdbk_lbr;
    int[] pattern2Table = exc_10_16_table;
    int[] pattern3Table = exc_10_32_table;
    int[] pattern5Table = exc_5_64_table;
    int[] pattern4Table = exc_8_128_table;
    int[] pattern6Table = exc_5_256_table;
    int[] pattern8Table = exc_20_32_table;
}
