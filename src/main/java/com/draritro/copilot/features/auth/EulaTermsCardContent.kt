/*
 * Renders the terms-of-use, licence and data-protection agreement as a fixed layout inside a card.
 * A title row and a version badge sit at the top, a scrolling text column fills the middle, and
 * two full-width buttons sit at the bottom. The only state is the scroll position, which is
 * remembered locally. Acceptance and dismissal are not handled here; each button calls the
 * matching caller lambda, so the dialog that hosts this content decides what happens afterwards.
 */
package com.draritro.copilot.features.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkBackground
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary

/**
 * Conteúdo escrolável do Termo de Uso / EULA / LGPD, exibido no card de EulaTermsDialog.
 */
@Composable
internal fun ColumnScope.EulaTermsCardContent(
    onAccept: () -> Unit,
    onDismiss: () -> Unit
) {
    // fillMaxSize takes the whole area the hosting card gives, and 18dp of padding on every side
    // insets all content. The weighted text column further down depends on this bounded height to
    // know how much space is left between the header and the buttons.
    Column(modifier = Modifier.fillMaxSize().padding(18.dp)) {
        // Título
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // Clipping comes before background so the translucent cyan fill follows the 10dp
            // rounded corners. The border is given the same shape so its outline lines up with the
            // clipped fill; without clip the fill would show square corners under the rounded
            // border.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(CyanAccent.copy(alpha = 0.15f))
                    .border(1.dp, CyanAccent, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no content description, so accessibility tools treat it as
                // decoration and only read the title text beside it.
                Icon(Icons.Default.Security, contentDescription = null, tint = CyanAccent, modifier = Modifier.size(22.dp))
            }
            Spacer(modifier = Modifier.width(12.dp))
            // Weight 1f here is the Row's weight. The title column gets the width that remains
            // after the 38dp icon box and the 12dp spacer, so a long title wraps onto more lines
            // instead of pushing the row past the card edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Termos de Uso, EULA e LGPD",
                    color = TextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Contrato de Licença & Proteção de Dados (Leis Brasileiras)",
                    color = TextSecondary,
                    fontSize = 11.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // As in the icon box, clip comes before background. The 5% white tint is therefore rounded
        // and sits behind the badge padding, producing a faint pill around the version line.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(alpha = 0.05f))
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            Text(
                text = "Documento Oficial v1.0 (2026) • LGPD Lei 13.709/2018 e Marco Civil",
                color = CyanAccent,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // The text column that follows uses weight 1f, so it takes whatever height the header,
        // spacers and two buttons leave. verticalScroll comes after padding, so the 14dp inset
        // stays fixed while the text scrolls inside it. Without the weight, long text would claim
        // the full height and push the buttons out of view.
        Spacer(modifier = Modifier.height(12.dp))

        // Texto Rolável
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(DarkBackground)
                .padding(14.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Sections are plain calls in reading order, and their numbers live inside the
            // strings. Inserting, removing or moving a section therefore means renumbering the
            // later titles by hand, including the title passed to the warning card.
            EulaSectionTitle("1. Natureza do Serviço e Licença de Uso (EULA)")
            EulaBodyText("O Radar do Motoboy (Delivery Copilot Assistant) é um software como serviço (SaaS) concebido exclusivamente como ferramenta de tecnologia auxiliar para apoiar condutores e entregadores parceiros em suas decisões operacionais, fornecendo estimativas de lucratividade por quilômetro (R$/km), rentabilidade horária média (R$/h), métricas de espera em restaurantes e controles de custos veiculares.")
            EulaBodyText("Concessão de Licença: A Desenvolvedora outorga ao Usuário uma licença limitada, revogável, pessoal, intransferível e não exclusiva para o uso do software em seu dispositivo próprio.")
            EulaBodyText("Vedações Rígidas: É expressamente vedado ao Usuário: sublicenciar, revender ou alugar seu acesso; descompilar, realizar engenharia reversa do app; utilizar métodos de adulteração de identificadores de hardware (Device ID/Android ID) ou fraudar o período de teste gratuito de 7 dias.")

            EulaSectionTitle("2. Inexistência de Vínculo Trabalhista ou Societário")
            EulaBodyText("O Usuário expressamente declara e reconhece sua condição de profissional autônomo. O Radar do Motoboy atua estritamente como provedor de ferramentas de software.")
            EulaBodyText("Não existe e jamais existirá qualquer relação de trabalho, vínculo empregatício subordinado, dependência econômica, societária ou de agenciamento de transporte entre a Desenvolvedora e o Usuário. A presente relação rege-se pelo Código Civil Brasileiro (Lei nº 10.406/2002).")

            EulaSectionTitle("3. Independência Total de Plataformas (iFood, 99, Keeta, Uber, Rappi)")
            EulaBodyText("O Radar do Motoboy é uma ferramenta independente e autônoma. Não possui qualquer convênio, afiliação, homologação, parceria comercial ou vínculo com empresas terceiras de aplicativos de entrega (iFood, Keeta, 99Food, Uber Eats, Rappi ou congêneres).")
            EulaBodyText("O software não interfere no despacho de chamadas e não garante recebimento ou preferência de pedidos. A Desenvolvedora não se responsabiliza por eventuais advertências, bloqueios ou desativações de contas de entrega decorrentes de políticas internas das plataformas de entrega.")

            // The road-safety section alone goes through the warning card, which receives its
            // heading and paragraph together. The other sections pair a section title with
            // separate body-text calls.
            EulaWarningCard(
                title = "4. Segurança Viária e Código de Trânsito Brasileiro (CTB - Lei nº 9.503/1997)",
                body = "ATENÇÃO MANDATÓRIA: É terminantemente PROIBIDO ao condutor manipular a tela do smartphone, digitar ou desviar o foco visual da via enquanto a motocicleta estiver em movimento. O aplicativo disponibiliza leitura auditiva automatizada por voz (Hands-Free) e overlay passivo para não exigir toques durante a pilotagem. O condutor é o único responsável pela direção defensiva e cumprimento das leis de trânsito. A Desenvolvedora exime-se de qualquer responsabilidade por multas, infrações, acidentes ou sinistros no trânsito."
            )

            EulaSectionTitle("5. Autonomia Soberana nas Corridas e Natureza das Estimativas")
            EulaBodyText("Todas as projeções de R$/km, lucratividade e tempos médios de espera possuem caráter puramente matemático, estatístico e consultivo. O Usuário tem 100% de soberania e autonomia para aceitar ou recusar qualquer entrega, não havendo garantia ou promessa de remuneração mínima.")

            EulaSectionTitle("6. Proteção de Dados e Privacidade (LGPD - Lei nº 13.709/2018)")
            EulaBodyText("Em total conformidade com a LGPD (Lei nº 13.709/2018) e o Marco Civil da Internet (Lei nº 12.965/2014), detalhamos o tratamento realizado:")

            // Each bullet receives a bold-style label and its description as two separate strings.
            // Keep the trailing colon in the label, because every label in this list ends with one
            // and the description follows it directly.
            EulaBulletPoint("Dados Coletados:", "Nome completo, e-mail e telefone/WhatsApp para autenticação, suporte e recuperação de conta.")
            EulaBulletPoint("Identificadores de Dispositivo e Rede:", "Endereço IP e identificador físico de hardware (Android ID) para cumprimento da obrigação legal de registros de conexão (Art. 15 da Lei 12.965/2014) e combate a fraudes no benefício de teste gratuito de 7 dias.")
            EulaBulletPoint("Serviço de Acessibilidade (AccessibilityService):", "A permissão é utilizada única e exclusivamente para leitura local e instantânea na tela dos dados de oferta da corrida (valores em reais, km e endereços). Nenhum dado pessoal de clientes finais terceiros é coletado, armazenado ou comercializado.")
            EulaBulletPoint("Geolocalização (GPS):", "Coletada quando autorizada para cálculo de rota de retorno e função de segurança e socorro comunitário (SOS entre pilotos parceiros).")
            EulaBulletPoint("Bases Legais:", "Execução de contrato (Art. 7º, V da LGPD), Consentimento (Art. 7º, I) e Legítimo interesse / Prevenção a fraudes (Art. 7º, II e IX).")
            // The contact address for data requests is written inside this string. Changing the
            // support contact means editing this text, since no constant or parameter supplies it.
            EulaBulletPoint("Direitos do Titular (Art. 18 LGPD):", "Você pode solicitar confirmação, acesso, correção ou exclusão de seus dados a qualquer momento via e-mail do Encarregado de Dados (DPO): suporte@app.example.")

            EulaSectionTitle("7. Período de Teste Grátis (7 Dias), Assinaturas e CDC")
            // This paragraph and the right-of-withdrawal paragraph after it both state seven days
            // as literal text. If the trial length changes elsewhere, these sentences and the
            // trial mention in section 1 need the same edit.
            EulaBodyText("Novos cadastros têm direito a 7 dias corridos de teste PRO gratuito, limitado a 1 teste por dispositivo físico (Android ID).")
            EulaBodyText("Direito de Arrependimento (CDC - Art. 49): Na primeira contratação paga pela internet, o usuário tem direito ao cancelamento e estorno integral em até 7 (sete) dias corridos via suporte oficial.")

            EulaSectionTitle("8. Limitação de Responsabilidade")
            EulaBodyText("O software é fornecido 'no estado em que se encontra'. A Desenvolvedora não responde por instabilidades em redes móveis de telefonia ou falhas de sinal GPS do aparelho do condutor.")

            EulaSectionTitle("9. Foro Competente e Legislação")
            EulaBodyText("Este contrato é regido pelas leis da República Federativa do Brasil, elegendo-se o foro da sede da Desenvolvedora para quaisquer controvérsias judiciais.")
            // This trailing spacer adds room at the end of the scroll range, so the last paragraph
            // does not sit flush against the column's bottom padding when the text is scrolled
            // fully down.
            Spacer(modifier = Modifier.height(10.dp))
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Accept is always enabled and calls onAccept directly. It does not depend on how far the
        // text has been scrolled, and nothing here stores the user's consent; any record of
        // acceptance is up to the caller's lambda.
        Button(
            onClick = onAccept,
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
        ) {
            // Black is set explicitly here, which overrides the button's default content colour
            // and keeps the label readable against the NeonGreen fill.
            Text("Aceito os Termos e Condições", color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }

        Spacer(modifier = Modifier.height(6.dp))

        // A transparent container with TextSecondary content makes this button look like a
        // secondary text link while keeping the full-width 38dp touch area. Pressing it only calls
        // onDismiss.
        Button(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth().height(38.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                contentColor = TextSecondary
            )
        ) {
            // No colour is set here, so the text takes the button's contentColor, TextSecondary.
            Text("Cancelar e Fechar", fontSize = 12.sp)
        }
    }
}
