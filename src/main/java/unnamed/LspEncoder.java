/*
 * Encodes and decodes line spectral values with a five-stage split vector quantizer of 6-bit
 * indices: one stage over all values, then two stages over the first five and two over the next
 * five, so ten values are assumed. Both methods start from the same 0.25 * (i + 1) guess and use
 * matching scales of 256, 512 and 1024, so the stage order must stay the same on both sides.
 */
package unnamed;

public final class LspEncoder extends CodebookSearch{

   public final void quantizeTarget(float[] qlsp, float[] y, int n_lsp, BitPacker ps){

      float[] w=new float[20];
      // y is the output array and also the working storage; qlsp is only read.
      float[] tmp_lsp = y;
      float leftWeight,rightWeight;
      int n1=64, n2=64, n3=64, n4=64, n5=64;

      /* Split-VQ quantization */
      for(int i=0;i<n_lsp;i++){
         tmp_lsp[i]= qlsp[i];
      }

      /* Update the weighting */
      w[0] = 1.0f/(tmp_lsp[1]-tmp_lsp[0]);
      w[n_lsp-1]=1.0f/(tmp_lsp[n_lsp-1]-tmp_lsp[n_lsp-2]);
      for(int i=1; i<n_lsp-1; i++){
         // The weight comes from the closer neighbour: gaps 0.05 and 0.10 give 1/0.2² = 25 and
         // 1/0.25² = 16, so w is 25.
         leftWeight = 1.0f/((0.15f + tmp_lsp[i]-tmp_lsp[i-1])*(0.15f + tmp_lsp[i]-tmp_lsp[i-1]));
         rightWeight = 1.0f/((0.15f + tmp_lsp[i+1]-tmp_lsp[i])*(0.15f + tmp_lsp[i+1]-tmp_lsp[i]));
         w[i] = leftWeight > rightWeight ? leftWeight : rightWeight;
      }

      for(int i=0;i<n_lsp;i++)
         tmp_lsp[i] = (float)(tmp_lsp[i] - (0.25*i + 0.25));

      for(int i=0;i<n_lsp;i++)
         tmp_lsp[i] *= 256.0f;

      n1=findNearestCodeword(tmp_lsp, 0, LspTables.stageOneTable, 1<< 6, n_lsp);
      ps.writeBits(n1,6);

      for(int i=0;i<n_lsp;i++)
         tmp_lsp[i] *= 2.0f;

      n2=findNearestWeightedCodeword(tmp_lsp, 0, w, 0, LspTables.stageTwoTable, 1<< 6, 5);
      ps.writeBits(n2,6);

      for(int i=0;i<5;i++)
         tmp_lsp[i] *= 2.0f;

      n3=findNearestWeightedCodeword(tmp_lsp, 0, w, 0, LspTables.stageThreeTable, 1<< 6, 5);
      ps.writeBits(n3,6);

      n4=findNearestWeightedCodeword(tmp_lsp, 5, w, 5, LspTables.stageFourTable, 1<< 6, 5);
      ps.writeBits(n4,6);

      for(int i=5;i<10;i++)
         tmp_lsp[i] *= 2.0f;

      n5=findNearestWeightedCodeword(tmp_lsp, 5, w, 5, LspTables.stageFiveTable, 1<< 6, 5);
      ps.writeBits(n5,6);

      for(int i=0;i<n_lsp;i++){
         // Each value was scaled by 1024 in total (256, then 2, then 2), so this returns it to the
         // input scale.
         tmp_lsp[i]*=0.00097656;
      }

      for(int i=0;i<n_lsp;i++){
         tmp_lsp[i]= qlsp[i] - tmp_lsp[i];
      }
   }

   public final void quantizeInPlace(float[] lsp, int nbLspEncoded, BitPacker ps){
      for(int i=0;i<nbLspEncoded;i++){
         lsp[i]= 0.25f * i + 0.25f;
      }

      addScaledCodeword(lsp, LspTables.stageOneTable,
            ps, 0.0039062f, 10, 0);

      addScaledCodeword(lsp, LspTables.stageTwoTable,
            ps, 0.0019531f, 5, 0);

      addScaledCodeword(lsp, LspTables.stageThreeTable,
            ps, 0.00097656f, 5, 0);

      addScaledCodeword(lsp, LspTables.stageFourTable,
            ps, 0.0019531f, 5, 5);

      addScaledCodeword(lsp, LspTables.stageFiveTable,
            ps, 0.00097656f, 5, 5);

   }

}
