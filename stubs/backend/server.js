// Stand-in for the app's hosted Parse backend: parse-server 9 on PostgreSQL/PostGIS, files stored
// on disk, password-reset mails written to the log and the Mails class, and the fares and driver
// landing pages the app opens in a WebView.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const PORT = 1337;
const URL = `http://127.0.0.1:${PORT}/parse`;

// Each mail is also kept in the Mails class, readable with the master key only.
const logMail = ({ to, subject, text }) => {
  console.log(`[mail] to=${to} subject=${subject}\n${text}`);
  return new Parse.Object('Mails', { to, subject, text }).setACL(new Parse.ACL()).save(null, { useMasterKey: true });
};

async function main() {
  const server = new ParseServer({
    appId: 'gallevan',
    clientKey: 'gallevan-client',
    masterKey: 'gallevan-master',
    databaseURI: process.env.DATABASE_URI || 'postgres://gallevan:gallevan@127.0.0.1:55432/gallevan',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    serverURL: URL,
    publicServerURL: URL,
    appName: 'App de viajes',
    allowClientClassCreation: true,
    filesAdapter: new FSFilesAdapter(),
    emailAdapter: { sendMail: logMail },
    passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  });
  await server.start();
  const app = express();

  // The app tells an unknown e-mail apart by the text "No user found" in the error.
  app.post('/parse/requestPasswordReset', express.json({ type: () => true }), async (req, res, next) => {
    const email = req.body && req.body.email;
    const user = email && await new Parse.Query(Parse.User).equalTo('email', email).first({ useMasterKey: true });
    if (user || typeof email !== 'string') return next();
    res.status(400).json({ code: Parse.Error.EMAIL_NOT_FOUND, error: `No user found with email ${email}.` });
  });
  app.use('/parse', server.app);

  const page = (title, body) => `<!doctype html><meta charset="utf-8"><title>${title}</title><h1>${title}</h1>${body}`;
  const esc = (s) => String(s).replace(/[&<>"]/g, (c) => `&#${c.charCodeAt(0)};`);
  app.get('/tarifas', async (req, res) => {
    const rows = await new Parse.Query('Tarifas').equalTo('city', String(req.query.city || '')).find({ useMasterKey: true });
    const tr = rows.map((t) => `<tr><td>${esc(t.get('category'))}</td><td>$${t.get('banderazo')}</td><td>$${t.get('porKm')}</td><td>$${t.get('minima')}</td></tr>`);
    res.send(page('Tarifas', `<table><tr><th>Categoría</th><th>Banderazo</th><th>Por km</th><th>Mínima</th></tr>${tr.join('')}</table>`));
  });
  app.get('/conduce', (req, res) => res.send(page('Conduce con nosotros', `<p>Registro de conductores en ${esc(req.query.city || '')}.</p>`)));

  app.listen(PORT, '127.0.0.1', () => console.log(`parse-server on ${URL}`));
}

main().catch((e) => { console.error(e); process.exit(1); });
