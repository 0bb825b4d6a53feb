/*
 * Runs the questionnaire as a stand-alone Swing window in a child process. It loads the URL given
 * on the command line into a SupremeFormPane and adds a footer bar with a status label and two
 * buttons. main checks the arguments and may build a SupremeLinkRequest from arguments 2 to 4,
 * then assembles the frame on the event thread. rodape connects three things: a "new link" button
 * that asks the launcher on a background thread, a Concluir button that runs CONCLUIR_JS, and a
 * 500 ms timer that polls ESTADO_JS and drives the buttons and label. The process exits with
 * status 2 on bad usage, 3 if the pane cannot be built, and 0 once the frame is closed or disposed
 * after the form reports completion.
 */
package com.dranenor.iped;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Processo filho da janela do questionario.
 */
public final class SupremeFormWindow {

    private SupremeFormWindow() {
    }

    public static void main(String[] args) {
        // A missing or blank URL prints the usage line and exits with status 2 before any window
        // is created.
        if (args.length < 1 || args[0] == null || args[0].trim().isEmpty()) {
            System.err.println("uso: SupremeFormWindow <url> [titulo] [instrumento links pedido]");
            System.exit(2);
            return;
        }
        String url = args[0].trim();
        // A blank or absent second argument falls back to the fixed default title.
        String titulo = args.length > 1 && !args[1].trim().isEmpty() ? args[1].trim() : "SUPREME V4 - Instrumento";
        // The request is built only with at least five arguments: args[3] is the links file,
        // args[4] the request marker and args[2] the instrument. With four arguments, or with
        // either path blank (deArgumentos returns null), the "new link" button stays disabled.
        SupremeLinkRequest request = args.length > 4
                ? SupremeLinkRequest.deArgumentos(args[3], args[4], args[2])
                : null;

        // All Swing construction happens on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(titulo);
            // Any Throwable while building the pane, adding the footer or loading the URL exits
            // with status 3 before the frame is ever shown.
            try {
                SupremeFormPane pane = new SupremeFormPane();
                frame.getContentPane().add(pane.componente(), BorderLayout.CENTER);
                frame.getContentPane().add(rodape(pane, request), BorderLayout.SOUTH);
                // The completion callback disposes the frame after a single 2500 ms delay, so the
                // thank-you text stays readable for a moment; the dispose then fires windowClosed,
                // which ends the process.
                pane.aoConcluir(() -> {
                    Timer fecha = new Timer(2500, e -> frame.dispose());
                    fecha.setRepeats(false);
                    fecha.start();
                });
                pane.carregar(url);
            } catch (Throwable e) {
                System.err.println("[SUPREME V4] Nao foi possivel abrir o instrumento: " + e);
                System.exit(3);
                return;
            }
            // The preferred size sets the first layout through pack; the minimum size limits how
            // far the user can shrink the frame.
            frame.setPreferredSize(new Dimension(1000, 800));
            frame.setMinimumSize(new Dimension(560, 420));
            frame.pack();
            frame.setLocationRelativeTo(null);
            // DISPOSE_ON_CLOSE makes both the user's close and the timed dispose reach the
            // windowClosed listener below.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // Fechar a janela encerra o processo filho.
                    System.exit(0);
                }
            });
            frame.setVisible(true);
            frame.toFront();
            frame.requestFocus();
        });
    }

    /**
     * This is the polling interval of the footer's state timer.
     */
    private static final int SONDAGEM_MS = 500;

    /**
     * Returns whatever the page's window.supremeEstado() returns, or null when that function is
     * absent or throws. The poll treats null, an empty string and the text "null" all as "no form
     * state".
     */
    static final String ESTADO_JS = "(function(){try{return window.supremeEstado?window.supremeEstado():null;}catch(e){return null;}})()";
    /**
     * Prefers the page's own window.supremeConcluir. Otherwise it dispatches a bubbling,
     * cancelable submit event on the element with id "form", and returns false when that element
     * does not exist.
     */
    static final String CONCLUIR_JS = String.join("",
            "(function(){if(window.supremeConcluir){return window.supremeConcluir();}",
            "var f=document.getElementById('form');if(!f)return false;",
            "var e=document.createEvent('Event');e.initEvent('submit',true,true);f.dispatchEvent(e);return true;})()");

    /**
     * Builds the footer. The label, both buttons and the polling timer are captured by the
     * listeners below and share state only through these components.
     */
    private static JPanel rodape(SupremeFormPane pane, SupremeLinkRequest request) {
        JPanel barra = new JPanel(new BorderLayout());
        JLabel rotulo = new JLabel("Carregando o questionario...");
        rotulo.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        // A esquerda, status; a direita, os botoes.
        JPanel direita = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 6));
        JButton novoLink = new JButton("Pedir link novo");
        JButton concluir = new JButton("Concluir");
        concluir.setEnabled(false);
        concluir.setToolTipText("Transmite as respostas. Libera quando todos os itens estiverem respondidos.");
        direita.add(novoLink);
        direita.add(concluir);
        barra.add(rotulo, BorderLayout.CENTER);
        barra.add(direita, BorderLayout.EAST);

        // Without a request the button is disabled for good and the tooltip explains why.
        if (request == null) {
            novoLink.setEnabled(false);
            novoLink.setToolTipText(
                    "Este launcher nao oferece link novo; feche e abra a estacao de novo se o link vencer.");
        } else {
            novoLink.setToolTipText("O link do questionario vale poucos minutos. Se venceu, peca outro: as respostas ficam.");
            // The button is disabled until the background thread reports back, which prevents
            // overlapping requests. request.pedir can block for up to ESPERA_MS, so it runs off
            // the event thread.
            novoLink.addActionListener(e -> {
                novoLink.setEnabled(false);
                rotulo.setText("Pedindo um link novo ao launcher...");
                new Thread(() -> {
                    String novo = null;
                    String erro = null;
                    try {
                        novo = request.pedir();
                    } catch (Exception ex) {
                        erro = String.valueOf(ex);
                    }
                    final String linkNovo = novo;
                    final String falha = erro;
                    // The result returns to the event thread and has three outcomes: an exception
                    // text, a null link (nothing pending), or a new link loaded into the same
                    // pane.
                    SwingUtilities.invokeLater(() -> {
                        novoLink.setEnabled(true);
                        if (falha != null) {
                            rotulo.setText("Nao foi possivel pedir o link: " + falha);
                        } else if (linkNovo == null) {
                            rotulo.setText("Nenhum questionario pendente: este ja foi respondido, ou a agenda mudou.");
                        } else {
                            rotulo.setText("Link novo carregado. Continue de onde parou.");
                            pane.carregar(linkNovo);
                        }
                    });
                }, "supreme-link-novo").start();
            });
        }

        concluir.addActionListener(e -> {
            // Desliga na hora: o usuario vê que o comando saiu, e o tique seguinte
            // confirma ou religa conforme o que o formulario relatar.
            concluir.setEnabled(false);
            rotulo.setText("Transmitindo...");
            pane.executar(CONCLUIR_JS);
        });

        // The timer is created without a listener because the listener itself must call
        // sondagem.stop().
        Timer sondagem = new Timer(SONDAGEM_MS, null);
        sondagem.addActionListener(e -> pane.perguntar(ESTADO_JS, r -> {
            // Any reply object is turned into text with String.valueOf before it is inspected.
            String estado = r == null ? null : String.valueOf(r);
            if (estado == null || estado.isEmpty() || "null".equals(estado)) {
                // Sem estado do formulario, o botao fica livre.
                concluir.setEnabled(true);
                return;
            }
            // The flags are plain substring checks for the exact form "key":true with no spaces,
            // so a reply such as {"pronto": true} would not count as ready.
            boolean concluido = estado.contains("\"concluido\":true");
            boolean enviando = estado.contains("\"enviando\":true");
            boolean pronto = estado.contains("\"pronto\":true");
            // campo returns the digits of the field, or "" when the field is absent.
            String respondidos = campo(estado, "respondidos");
            String total = campo(estado, "total");

            // Completion stops polling and leaves both buttons off for good; the aoConcluir timer
            // then closes the window.
            if (concluido) {
                sondagem.stop();
                concluir.setEnabled(false);
                novoLink.setEnabled(false);
                rotulo.setText("Respostas registradas. Obrigado — esta janela vai fechar.");
                return;
            }

            // Concluir is enabled only while the form is ready and not already sending.
            concluir.setEnabled(pronto && !enviando);
            if (enviando) {
                rotulo.setText("Transmitindo...");
            } else if (pronto) {
                rotulo.setText("Todos os " + total + " itens respondidos. Clique em Concluir para transmitir.");
            } else if (!respondidos.isEmpty() && !total.isEmpty()) {
                rotulo.setText(respondidos + " de " + total + " itens respondidos.");
            }
        }));
        sondagem.setRepeats(true);
        sondagem.start();

        return barra;
    }

    /** Le um campo do JSON curto do estado sem depender de uma biblioteca. */
    static String campo(String json, String nome) {
        // nome is inserted into the pattern unescaped, and only the first match counts. For
        // example, "total" against {"respondidos": 3,"total":10} yields "10". Only unsigned digits
        // match, so a value of 3.5 gives "3".
        Matcher m = Pattern.compile("\"" + nome + "\"\\s*:\\s*(\\d+)").matcher(json);
        return m.find() ? m.group(1) : "";
    }

}
